/*
 * Reference nodes expose the name they refer to as name.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 表达式树，引用表达式
 */
interface IRefExpr : IExpr {
    val name: String
}
