/*
 * Operator nodes expose their operands, in order, through subExprs.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 表达式树的运算表达式
 */
interface IOpExpr : IExpr {
    val subExprs: Array<IExpr>
}
