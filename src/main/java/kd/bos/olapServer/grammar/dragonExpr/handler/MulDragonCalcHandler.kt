/*
 * Implements the "*" operator for the dragon expression engine, with one override per left operand
 * type that branches on the runtime type of the right operand. Int by Int and Long by Int or Long
 * stay integral. Every other numeric pair, including any Decimal6f, is multiplied as BigDecimal,
 * then checked with DragonEngine.isInScope and capped in fractional digits. A null, Boolean,
 * String or Char operand on either side yields null. Overflow throws the error built by
 * beyondScope with the operator name.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.IntCompactUtil

import org.decimal4j.immutable.Decimal6f

object MulDragonCalcHandler : DragonCalcHandler() {

    /**
     * Passed to beyondScope so that the overflow error names the operator.
     */
    private const val name: String = "*"

    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return null
    }

    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return null
    }

    override fun operateLeftChar(left: String, right: Any?): Any? {
        return null
    }

    override fun operateLeftStr(left: String, right: Any?): Any? {
        return null
    }

    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            null -> null
            is Int -> operateLong(left, right.toLong())
            is Long -> operateLong(left, right)
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left), right)
            is Decimal6f -> operateBigDecimal(BigDecimal.valueOf(left), right.toBigDecimal())
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(BigDecimal.valueOf(left), DragonEngine.toDecimal(right))
        }
    }

    private fun operateLong(left: Long, right: Long): Long {
        return try {
            // multiplyExact throws ArithmeticException instead of wrapping, so a product such as
            // Long.MAX_VALUE times 2 becomes a scope error rather than a silently negative number.
            Math.multiplyExact(left, right)
        } catch (ex: ArithmeticException) {
            throw beyondScope(left, right, name)
        }
    }


    override fun operateLeftInt(left: Int, right: Any?): Any? {
        // A Long right operand has no branch here, so it takes the else path through
        // DragonEngine.toDecimal and the result is a BigDecimal.
        return when (right) {
            null -> null
            is Int -> operateInt(left, right)
            is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
            is String, is Char -> null
            is Boolean -> null
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
            else -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
        }
    }

    private fun operateInt(left: Int, right: Int): Any {
        // Widening before multiplying cannot overflow, because the largest product, (-2^31) times
        // (-2^31), is 2^62 and fits below Long.MAX_VALUE. The result is a Long, not an Int.
        return left.toLong() * right.toLong()
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            null -> null
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any? {
        // Decimal6f products are computed as BigDecimal, so the result is a BigDecimal rather than
        // a Decimal6f.
        return operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
    }

    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            null -> null
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }
    }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any? {
        // multiply is exact and its scale is the sum of the operand scales; for example, 1.5
        // (scale 1) times 2.25 (scale 2) gives 3.375 with scale 3.
        val result = left.multiply(right)
        if (DragonEngine.isInScope(result)) {
            // products are limited to 15 fractional digits
            if (result.scale() > IntCompactUtil.getFloatScaleLength()) {
                // Dividing by ONE at a fixed scale keeps the value and rounds HALF_UP to exactly
                // that many fractional digits.
                return result.divide(BigDecimal.ONE, IntCompactUtil.getFloatScaleLength(), RoundingMode.HALF_UP)
            } else {
                return result
            }
        } else {
            // The error reports the two operands, not the out-of-range product.
            throw beyondScope(left, right, name)
        }
    }

}
