/*
 * Negates one operand at run time through OperateUtils.negate and encodes the result with a
 * leading minus sign. The operand is stored as the only element of the operand array and is read
 * back through expr.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.OperateUtils
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException

/**
 * 相反数表达式
 */
class NegativeExpr(expr: IExpr) : AbstractOpExpr(arrayOf(expr)) {

    private val expr: IExpr
        get() = subExprs[0]

    override val returnDataType: Int
        get() = 2

    override val priority: Int
        get() = 30

    override fun encode(): String {
        // An operand that binds looser than the sign, or another prefix operator, is bracketed, so
        // "-(1+2)" and "-(-1)" keep their grouping.
        return if (expr.priority <= priority) "-(" + expr.encode() + ")" else '-' + expr.encode()
    }

    @Throws(ParserException::class)
    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        // Only operand type code 2 is passed to the shared check, the same code this node reports
        // as its return type.
        checkSubExprsCommonImpl(subExprs, intArrayOf(2))
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        return OperateUtils.negate(expr.execute(ctx))
    }
}
