/*
 * Names a value that the execution context supplies. execute hands this node to ctx.getValue, and
 * encode always prints the name in square brackets.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 引用表达式
 */
open class RefExpr(name: String, isContainMarks: Boolean) : AbstractExpr(), IRefExpr {
    final override val name: String

    /**
     * Starts at 0 and, being a var, can be assigned after construction.
     */
    override var returnDataType: Int = 0

    /**
     * 自定义引用表达式，判断是否含有[], 一般有的都是脚本，没有的都是系统默认字段
     *
     * @param isContainMarks true - 表示包含[], false - 表示不包含[],
     * 如：isContainMarks = true, name = "[A]", 则去掉[]后，name为A
     */
    init {
        // The first and last characters are dropped without being checked, so a name shorter than
        // two characters makes substring throw.
        this.name = if (isContainMarks) name.substring(1, name.length - 1) else name
    }

    override val priority: Int
        get() = 99

    override fun encode(): String {
        val sb = StringBuilder()
        sb.append('[').append(name)
            .append(']')
        return sb.toString()
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        return ctx.getValue(this)
    }
}
