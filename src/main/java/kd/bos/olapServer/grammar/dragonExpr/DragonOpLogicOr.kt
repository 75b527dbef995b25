/*
 * Evaluates a logical OR whose two operands must have type code 6 at parse time, and it reports
 * type code 6 itself. Priority 8 is the lowest among the binary operators shown, so && and every
 * comparison group before it.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpLogicOr(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "||"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(6, 6))
    }

    override val priority: Int
        get() = 8

    override val returnDataType: Int
        get() = 6

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Boolean {
        // Only a Boolean true counts as true; the right side is evaluated only when it decides.
        val left = leftExpr.execute(ctx)
        // With A = null in [A] || !false, the left side is not true, so the result comes from
        // !false and is true.
        if (left is Boolean && left) return true
        val right = rightExpr.execute(ctx)
        return right is Boolean && right
    }
}
