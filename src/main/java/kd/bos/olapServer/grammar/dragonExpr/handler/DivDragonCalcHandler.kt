/*
 * Implements "/" for the expression engine. Only numeric left values are divided, and a boolean,
 * text or null operand on either side yields null. Every numeric pair, Decimal6f with Decimal6f
 * included, is divided as BigDecimal to the scale from IntCompactUtil.getFloatScaleLength() with
 * HALF_UP rounding. As a result, quotients are BigDecimal even for two Ints.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.IntCompactUtil

import org.decimal4j.immutable.Decimal6f

object DivDragonCalcHandler : DragonCalcHandler() {
    private val name = "/"
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return null
    }

    override fun operateLeftChar(left: String, right: Any?): Any? {
        return null
    }

    override fun operateLeftStr(left: String, right: Any?): Any? {
        return null
    }

    /**
     * Int and Long right sides are promoted to BigDecimal too, so Long division never truncates:
     * 7L / 2 gives 3.50 at scale 2.
     */
    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            is Int -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
            is Long -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
            is Boolean -> null
            null -> null
            is String -> null
            is Char -> null
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    /**
     * Int over Int goes to operateInt, while Int over Decimal6f first lifts the Int into Decimal6f
     * and then both become BigDecimal.
     */
    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return when (right) {
            is Int -> operateInt(left, right)
            is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
            is Boolean -> null
            null -> null
            is String -> null
            is Char -> null
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
            else -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
        }
    }

    /**
     * Both Ints become BigDecimal before dividing, so at scale 2, 7 / 2 gives 3.50 and 1 / 3 gives
     * 0.33.
     */
    private fun operateInt(left: Int, right: Int): Any? {
        val decimal = BigDecimal.valueOf(left.toLong())
        val other = BigDecimal.valueOf(right.toLong())
        return decimal.divide(other, IntCompactUtil.getFloatScaleLength(), RoundingMode.HALF_UP)
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> null
            null -> null
            is String -> null
            is Char -> null
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    /**
     * Decimal6f arithmetic is not used for division; both sides go through BigDecimal, so the
     * quotient follows the configured scale instead of Decimal6f's six digits.
     */
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any? {
        return operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
    }

    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Boolean -> null
            null -> null
            is String -> null
            is Char -> null
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }
    }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any? {
        // A zero divisor makes BigDecimal.divide throw ArithmeticException, which is not caught
        // here; otherwise the quotient is rounded HALF_UP at the configured scale, so 2 / 3 at
        // scale 4 gives 0.6667.
        val result = left.divide(right, IntCompactUtil.getFloatScaleLength(), RoundingMode.HALF_UP)
        // A quotient outside DragonEngine.isInScope becomes a scope error that shows both operands
        // around "/".
        if (DragonEngine.isInScope(result)) {
            return result
        } else {
            throw beyondScope(left, right, name)
        }
    }

    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return null
    }
}
