/*
 * Wraps one call of a registered DragonFunction: the definition supplies the name, the result type
 * and the argument type codes checked at parse time, and its body computes the value. The tests
 * show an argument count that differs from those type codes failing at parse with type 15.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException

/**
 * 调用方注册的函数的调用表达式
 */
class DragonFunctionExpr(private val funDef: DragonFunction) : AbstractFunctionExpr(funDef.name) {

    /**
     * The constructor takes the definition, not a name, so each call is cloned here.
     */
    override fun clone(name: String): AbstractFunctionExpr {
        // The name passed in is not used, so max(...) still encodes as the registered MAX(...).
        return DragonFunctionExpr(funDef)
    }

    override val returnDataType: Int
        get() = funDef.returnDataType

    @Throws(ParserException::class)
    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, funDef.paramDataTypes)
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        // Every argument is evaluated left to right before the body runs, so nothing is skipped.
        val args = Array(subExprs.size) { subExprs[it].execute(ctx) }
        return funDef.execute(args)
    }
}
