/*
 * Contract for parsed expression nodes. priority and encode turn a tree back into formula text,
 * returnDataType supports static type checks, and execute evaluates the node against a context.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

interface IExpr {
    /**
     * 该表达式操作的优先级（与其他操作相比，是否会被修改，是否需要被括起来）
     */
    val priority: Int

    /**
     * encode expr chain to string
     *
     * @return string
     */
    fun encode(): String

    val charIndexAtFormula: Int

    /**
     * 静态分析该项的返回的数据类型（该类型必须唯一确定，且与运算时的数据类型必须匹配）
     * 数据类型的定义需参考 DragonMeta
     */
    val returnDataType: Int

    /**
     * 执行，得到结果
     */
    @Throws(ExecuteException::class)
    fun execute(ctx: IExecuteContext): Any?

    /**
     * 与上不同的是，具体执行过程中可能含有日志等额外内容
     */
    fun testExecute(ctx: IExecuteContext): Any? {
        // By default this just calls execute, and implementations may override it to produce extra
        // output.
        return execute(ctx)
    }
}
