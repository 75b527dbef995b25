package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 变量表达式：既不是常量也不是函数名的单词
 */
class VariantExpr(override val name: String) : AbstractExpr(), IVariantExpr {

    /**
     * Highest priority, so a variable is never bracketed when encoded.
     */
    override val priority: Int
        get() = 99

    /**
     * 0, the same code as a null constant, so a variable passes the same parse checks as null.
     */
    override val returnDataType: Int
        get() = 0

    override fun encode(): String {
        return name
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        // The value comes from the context, looked up by this expression object as RefExpr does.
        return ctx.getValue(this)
    }
}
