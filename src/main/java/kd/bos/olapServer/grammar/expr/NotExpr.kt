package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException

/**
 * 取非表达式
 */
class NotExpr(expr: IExpr) : AbstractOpExpr(arrayOf(expr)) {

    private val expr: IExpr
        get() = subExprs[0]

    /**
     * Always logical (6), so a NotExpr can feed && and || and a conditional's condition.
     */
    override val returnDataType: Int
        get() = 6

    /**
     * The parser's Not level, the same as the negative sign.
     */
    override val priority: Int
        get() = 30

    override fun encode(): String {
        // Brackets as NegativeExpr does: the parser takes no two prefix operators in a row.
        return if (expr.priority <= priority) "!(" + expr.encode() + ")" else '!' + expr.encode()
    }

    @Throws(ParserException::class)
    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        // The operand must be logical (6): "!5" is refused with type 14 at index 1.
        checkSubExprsCommonImpl(subExprs, intArrayOf(6))
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Boolean {
        // Only a Boolean true counts as true, as in DragonCondExpr.
        val value = expr.execute(ctx)
        // A null or non-Boolean operand gives true.
        return !(value is Boolean && value)
    }
}
