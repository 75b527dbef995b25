/*
 * Implements > by evaluating the left operand, then the right, and passing both to
 * DragonCompareHandler.largerInstance. The result is true only when the handler's Int is positive.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.DragonCompareHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

open class DragonOpLarger(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return ">"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(0, 0))
    }

    override val priority: Int
        get() = 11

    override val returnDataType: Int
        get() = 6

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        val left  = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)

        // Both operands are evaluated before any comparison, and a handler result that is not an
        // Int fails the cast.
        return (DragonCompareHandler.largerInstance.operate(left, right) as Int) > 0
    }
}
