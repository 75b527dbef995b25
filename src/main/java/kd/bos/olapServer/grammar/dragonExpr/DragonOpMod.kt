/*
 * Takes the remainder of the left operand's value divided by the right's through
 * ModDragonCalcHandler, with operand type codes 0 and 0 and result type code 2. It shares priority
 * 21 with * and /, so 7%3*2 groups as (7%3)*2 = 2.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.ModDragonCalcHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpMod(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "%"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(0, 0))
    }

    override val priority: Int
        get() = 21

    override val returnDataType: Int
        get() = 2

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        // Both sides are evaluated first. For a Long 7 and the number 3 the handler gives the Long
        // 1.
        val left  = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        return ModDragonCalcHandler.operate(left, right)
    }
}
