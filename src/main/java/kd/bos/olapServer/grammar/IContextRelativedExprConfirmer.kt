package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.VariantExpr

/**
 * 由调用方提供，解析时确认引用和变量是否属于当前上下文
 */
interface IContextRelativedExprConfirmer {
    /**
     * Called for each [..] and `..` reference as it is read; may set its returnDataType, and
     * refuses it by throwing.
     */
    @Throws(ParserException::class)
    fun checkRefExpr(refExpr: RefExpr)

    /**
     * Called for each variable of the finished tree; refuses it by throwing.
     */
    @Throws(ParserException::class)
    fun checkVariantExpr(variantExpr: VariantExpr)
}
