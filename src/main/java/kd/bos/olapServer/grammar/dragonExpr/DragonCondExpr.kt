/*
 * Represents the ternary conditional cond?a:b, keeping its operands in subExprs in the order
 * condition, true branch, false branch, which the three getters below index. encode rebuilds the
 * source text and adds parentheses by priority. execute runs the condition and then only one
 * branch. testExecute runs both branches and never the condition.
 */
package kd.bos.olapServer.grammar.dragonExpr

import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.AbstractOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonCondExpr(left : IExpr, middle : IExpr, right : IExpr)
    : AbstractOpExpr(arrayOf(left, middle, right)) {
    private val condExpr
        get() = subExprs[0]
    private val trueExpr
        get() = subExprs[1]
    private val falseExpr
        get() = subExprs[2]

    override fun encode(): String {
        val sb     = StringBuilder()
        // Any operand whose priority is not above 7 gets parentheses. Comparisons (10, 11) and
        // sums (20) are above it, so a>b?x:y encodes with no parentheses.
        var isLeftLower = condExpr.priority <= priority
        if(isLeftLower) sb.append('(')
        sb.append(condExpr.encode())
        if(isLeftLower) sb.append(')')

        sb.append(encodeOp())

        var isMiddleLower = trueExpr.priority <= priority
        if(isMiddleLower) sb.append('(')
        sb.append(trueExpr.encode())
        if(isMiddleLower) sb.append(')')

        sb.append(":")

        // Uses <= like the other two operands, so a nested conditional in the false branch gets
        // parentheses: "a?b:(c?d:e)", and one in the condition too: "(a?b:c)?d:e".
        var isRightLower = falseExpr.priority <= priority
        if(isRightLower) sb.append('(')
        sb.append(falseExpr.encode())
        if(isRightLower) sb.append(')')
        return sb.toString()
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        // The condition slot gets 6, the same code the comparison operators return as
        // returnDataType, and both branches get 0.
        checkSubExprsCommonImpl(subExprs, intArrayOf(6, 0, 0))
    }

    override val priority: Int
        get() = 7

    override val returnDataType: Int
        get() = 0 // -- 有可能是逻辑类型

    override fun execute(ctx: IExecuteContext): Any? {
        val left = condExpr.execute(ctx)
        // Only a Boolean true picks the true branch. Null, false or any non-Boolean value falls
        // through to the false branch.
        if(left is Boolean && left) return trueExpr.execute(ctx)
        return falseExpr.execute(ctx)
    }

    override fun testExecute(ctx: IExecuteContext): Any? {
        // Both branches are run. For example, null and 5 give 5, and two non-default results give
        // a random entry of returnPrimes.
        val trueExprResult = trueExpr.execute(ctx)
        val falseExprResult = falseExpr.execute(ctx)

        val trueExprIsNullOrDefaultValue = DragonEngine.isNullOrDefaultValue(trueExprResult)
        val falseExprIsNullOrDefaultValue = DragonEngine.isNullOrDefaultValue(falseExprResult)

        if (trueExprIsNullOrDefaultValue && falseExprIsNullOrDefaultValue) {
            return null
        } else if (trueExprIsNullOrDefaultValue) {
            return falseExprResult
        } else if (falseExprIsNullOrDefaultValue) {
            return trueExprResult
        } else {
            return returnPrimes.random()
        }
    }

    private fun encodeOp(): String {
        return "?"
    }

    companion object {
        private val returnPrimes = arrayOf(101, 103, 107, 109, 113, 127, 131, 137, 139, 149,
                151, 157, 163, 167, 173, 179, 181, 191, 193, 197).map { BigDecimal(it) }.toTypedArray()
    }
}
