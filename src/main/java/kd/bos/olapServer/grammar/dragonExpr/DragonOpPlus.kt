package kd.bos.olapServer.grammar.dragonExpr

import java.util.Stack

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.dragonExpr.handler.AddDragonCalcHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpPlus(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    /**
     * Flattened operands of a nested chain of additions; an empty list marks a plain two-operand
     * addition. Built once per node.
     */
    private var _plusExprsCache : List<IExpr>? = null

    override fun encodeOp(): String {
        return "+"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(0, 0))
    }

    override val priority : Int
        get() = 20

    override val returnDataType: Int
        get() = 2

    private fun tryGetPlusStack() : List<IExpr> {
        val result = _plusExprsCache
        if(result != null) return result

        // Walks the left-nested chain of DragonOpPlus with an explicit stack, avoiding deep
        // recursion on long chains such as a+b+c+d. A bracketed sum on the right stays one
        // operand, so the fold keeps the tree's grouping.
        if (leftExpr is DragonOpPlus) {
            val walkStack = Stack<IExpr>()
            val plusExprs = ArrayList<IExpr>()
            walkStack.push(this)
            while(!walkStack.isEmpty()) {
                val curChildren = (walkStack.pop() as DragonOpPlus).subExprs
                if(curChildren.size != 2) {
                    throw ExecuteException.paramCountError(Res.commonFunctionException_1)
                }
                // Operands are collected right to left and reversed below, so (a+b)+c gives
                // [a, b, c] in source order; AddDragonCalcHandler.operate is not commutative for
                // strings.
                plusExprs.add(curChildren[1])
                if(curChildren[0] is DragonOpPlus) walkStack.push(curChildren[0])
                else                               plusExprs.add(curChildren[0])
            }
            plusExprs.reverse()
            _plusExprsCache = plusExprs
        } else {
            _plusExprsCache = emptyList()
        }
        return _plusExprsCache!!
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        val plusExprs = tryGetPlusStack()
        // No nested addition, so both operands are evaluated and added directly.
        if(plusExprs.isEmpty()) {
            val left  = leftExpr.execute(ctx)
            val right = rightExpr.execute(ctx)
            return AddDragonCalcHandler.operate(left, right)
        } else {
            // Folds the flattened operands with the same handler, left to right over the collected
            // list.
            var result = plusExprs[0].execute(ctx)
            val size = plusExprs.size
            for (i in 1 until size) {
                result = AddDragonCalcHandler.operate(result, plusExprs[i].execute(ctx))
            }
            return result
        }
    }
}
