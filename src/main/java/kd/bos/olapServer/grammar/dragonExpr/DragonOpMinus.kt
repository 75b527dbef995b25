/*
 * Subtracts the right operand's value from the left's through SubDragonCalcHandler, with operand
 * type codes 0 and 0 checked at parse time and type code 2 reported. Priority 20 is below the 21
 * of *, / and %, and a chain groups left, so 8-2-1 gives 5.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.SubDragonCalcHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpMinus(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "-"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(0, 0))
    }

    override val priority: Int
        get() = 20

    override val returnDataType: Int
        get() = 2

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        // Both sides are always evaluated, so null - 2 yields -2 and 3 - 'x' yields 3.
        val left  = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        return SubDragonCalcHandler.operate(left, right)
    }
}
