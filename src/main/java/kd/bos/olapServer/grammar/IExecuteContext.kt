package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.IExpr

/**
 * 执行上下文，由调用方实现，为引用和变量表达式提供取值
 */
interface IExecuteContext {
    /**
     * The value of a reference (RefExpr) or a variable (VariantExpr).
     */
    @Throws(ExecuteException::class)
    fun getValue(expr: IExpr): Any?
}
