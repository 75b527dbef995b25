/*
 * Implements "+" for the expression engine. DragonCalcHandler.operate picks an operateLeft* method
 * by the left value's type, and each override here branches on the right value's type. Int+Int,
 * Long+Long and Long+Int add to a Long, and Decimal6f plus Decimal6f or Int stays Decimal6f unless
 * it overflows. Every other numeric pair is added as BigDecimal and checked against
 * DragonEngine.isInScope. Text and booleans never combine with numbers: the numeric side comes
 * back unchanged.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

object AddDragonCalcHandler : DragonCalcHandler() {
    private val name = "+"

    /**
     * true + 5 gives 5, while a boolean, text or null right side gives null.
     */
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return when (right) {
            is Boolean -> null
            null -> null
            is String -> null
            is Char -> null
            else -> right
        }
    }

    override fun operateLeftChar(left: String, right: Any?): Any? {
        return operateLeftStr(left, right)
    }

    /**
     * Text combines only with text that matches ignoring case and keeps the left spelling, so "Ab"
     * + "aB" is "Ab" and "a" + "b" is null; a number on the right is returned as is.
     */
    override fun operateLeftStr(left: String, right: Any?): Any? {
        return when (right) {
            is String -> calcString(left, right)
            is Char -> calcString(left, right.toString())
            is Boolean -> null
            null -> leftOrRightNullString(left)
            else -> right
        }
    }

    private fun calcString(left: String, right: String): String? {
        return if (left.equals(right, true)) left else null
    }

    /**
     * Long plus Int or Long uses exact Long addition; BigDecimal, Decimal6f and unlisted right
     * types are added as BigDecimal.
     */
    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            is Int -> operateLong(left, right.toLong())
            is Long -> operateLong(left, right)
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
            is Boolean -> left
            null -> leftOrRightNullString(left)
            is String -> left
            is Char -> left
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    private fun operateLong(left: Long, right: Long): Any? {
        return try {
            // addExact throws instead of wrapping, for example on Long.MAX_VALUE + 1, and that is
            // rethrown as a scope error naming both operands.
            Math.addExact(left, right)
        } catch (ex: ArithmeticException) {
            throw beyondScope(left, right, name)
        }
    }

    /**
     * Int plus Int is widened to Long first, so 2147483647 + 1 gives 2147483648 rather than
     * wrapping; a Long right side falls to the else branch and is added as BigDecimal.
     */
    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return when (right) {
            is Int -> left + right.toLong()
            is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
            is Boolean -> left
            null -> leftOrRightNullString(left)
            is String -> left
            is Char -> left
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
            else -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
        }
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> left
            null -> leftOrRightNullString(left)
            is String -> left
            is Char -> left
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    /**
     * Decimal6f holds its value times one million in a Long, so 1.5 + 2.25 adds 1500000 + 2250000
     * = 3750000, which reads back as 3.75.
     */
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any? {
        val x = left.unscaledValue()
        val y = right.unscaledValue()
        val r = x + y
        // signed overflow of the unscaled sum: fall back to BigDecimal
        if (x xor r and (y xor r) < 0) {
            return operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
        }
        return Decimal6f.valueOfUnscaled(r)
    }

    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Boolean -> left
            null -> leftOrRightNullString(left)
            is String -> left
            is Char -> left
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }
    }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any? {
        val result = left.add(right)
        if (DragonEngine.isInScope(result)) {
            return result
        } else {
            throw beyondScope(left, right, name)
        }
    }

    /**
     * null + null and null + true are null, while null + 7 gives 7 through leftOrRightNullString.
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return when (right) {
            is Boolean -> null
            null -> null
            else -> leftOrRightNullString(right)
        }
    }

    /**
     * Decides what a value paired with a null operand yields: under OperateUtils.DEBUG text yields
     * null and anything else is kept, otherwise the value is returned as is, text included.
     */
    private fun leftOrRightNullString(value: Any?): Any? {
        return if (OperateUtils.DEBUG) {
            when (value) {
                is String -> null
                is Char -> null
                else -> value
            }
        } else {
            value
        }
    }
}
