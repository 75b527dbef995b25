package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.IExpr

/**
 * A DragonOpEqual that answers the opposite; DragonEngine.isOpEqual tells the two apart.
 */
class DragonOpNotEqual(left : IExpr, right : IExpr) : DragonOpEqual(left, right) {
    /**
     * Type check and priority are inherited from DragonOpEqual; only the text and the answer
     * differ.
     */
    override fun encodeOp(): String {
        return "!="
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Boolean {
        // Negates the Boolean of the equality: [L] != 2 with L = 2L is false.
        return !super.execute(ctx)
    }
}
