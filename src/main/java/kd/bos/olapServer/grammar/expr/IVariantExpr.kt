/*
 * Environment-variable nodes expose the variable's name as name.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 表达式树，环境变量表达式：在脚本与应用环境交互时使用
 */
interface IVariantExpr : IExpr {
    val name: String
}
