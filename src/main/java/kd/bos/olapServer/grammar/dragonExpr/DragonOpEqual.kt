/*
 * Implements the == operator. execute evaluates both operands and chooses a comparison rule from
 * their runtime types. It returns a Boolean, or throws ExecuteException when no rule fits the
 * pair.
 */
package kd.bos.olapServer.grammar.dragonExpr

import java.math.BigDecimal

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.OperateUtils
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

open class DragonOpEqual(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "=="
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(0, 0))
    }

    override val priority: Int
        get() = 10

    override val returnDataType: Int
        get() = 6

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Boolean {
        val left  = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)

        // Null equals null. Null against a value defers to OperateUtils.isNullOrDefaultValue on
        // that value.
        if (left == null && right == null) {
            return true
        }
        if (left == null) {
            return OperateUtils.isNullOrDefaultValue(right)
        }
        if (right == null) {
            return OperateUtils.isNullOrDefaultValue(left)
        }

        return when {
            left is BigDecimal && right is BigDecimal -> {
                // compareTo ignores scale, so 1.0 and 1.00 are equal here, which BigDecimal.equals
                // would deny.
                left.compareTo(right) == 0
            }
            left::class.java == right::class.java -> {
                left == right
            }
            left is Number && right is Number -> {
                if (isIntOrLong(left) && isIntOrLong(right)) {
                    // Int 3 and Long 3 both widen to 3L and are equal.
                    left.toLong() == right.toLong()
                } else if (isFloatOrDouble(left) && isFloatOrDouble(right)) {
                    // The exact binary values are compared, so Float 0.1f and Double 0.1 are not
                    // equal.
                    BigDecimal(left.toDouble()).compareTo(BigDecimal(right.toDouble())) == 0
                } else if (isFloatOrDouble(left) && !left.toDouble().isFinite()
                        || isFloatOrDouble(right) && !right.toDouble().isFinite()) {
                    // NaN and the infinities have no decimal form and equal no other number.
                    false
                } else {
                    // Mixed kinds compare as decimal strings. Int 1 and Double 1.0 become "1" and
                    // "1.0", which are equal under compareTo.
                    BigDecimal(left.toString()).compareTo(BigDecimal(right.toString())) == 0
                }
            }
            // A Boolean or String against a value of another type gives false rather than an
            // error, so "1" == 1 yields false.
            left is Boolean || right is Boolean || left is String || right is String -> {
                false
            }
            else -> throw ExecuteException.dataTypeError(Res.commonFunctionException_2,"$left ${encodeOp()} $right")
        }
    }

    private fun isIntOrLong(value: Any): Boolean {
        return value is Int || value is Long
    }

    private fun isFloatOrDouble(value: Any): Boolean {
        return value is Float || value is Double
    }
}
