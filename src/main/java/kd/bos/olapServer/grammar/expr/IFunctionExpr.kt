package kd.bos.olapServer.grammar.expr

/**
 * 函数表达式接口
 */
interface IFunctionExpr : IOpExpr {

    /**
     * 获取指令名称
     */
    val name: String
}
