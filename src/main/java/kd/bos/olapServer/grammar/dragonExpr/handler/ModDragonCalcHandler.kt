/*
 * Computes the remainder of left divided by right for loosely typed values, and returns null
 * instead of throwing when the left or right value is null, boolean, string or char. Integer pairs
 * use the % operator and keep an integral type, while a decimal operand moves both sides to
 * BigDecimal.remainder, so the result is a BigDecimal. In both forms the sign follows the
 * dividend: -7 % 3 gives -1, and -7.5 remainder 2 gives -1.5. A zero divisor is not screened, so
 * it reaches the arithmetic, which throws ArithmeticException.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import kd.bos.olapServer.grammar.DragonEngine
import org.decimal4j.immutable.Decimal6f
import java.math.BigDecimal

object ModDragonCalcHandler : DragonCalcHandler() {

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
        return if (right == null) {
            null
        } else {
            // Long % Int widens to Long, so 10L % 3 gives 1L. Other numeric types are converted
            // through DragonEngine.toDecimal.
            when (right) {
                is Int -> left % right
                is Long -> left % right
                is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
                is Decimal6f ->
                    operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
                is Boolean -> null
                is String,
                is Char -> null
                else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
            }
        }
    }

    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return if (right == null) {
            null
        } else {
            // An Int against a Decimal6f is lifted to Decimal6f and then computed in BigDecimal,
            // so 7 against 2.5 yields 2.000000 rather than an Int.
            when (right) {
                is Int -> operateInt(left, right)
                is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
                is String,
                is Char -> null
                is Boolean -> null
                is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
                else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
            }
        }
    }

    private fun operateInt(left: Int, right: Int): Int {
        return left % right
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return if (right == null) {
            null
        } else {
            when (right) {
                is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
                is Decimal6f -> operateDecimal6f(left, right)
                is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
                is Boolean -> null
                is String,
                is Char -> null
                else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
            }
        }
    }

    /**
     * Done in BigDecimal, so the result keeps the six-digit scale: 7.5 and 2 give 1.500000.
     */
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): BigDecimal {
        return left.toBigDecimal().remainder(right.toBigDecimal())
    }

    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return if (right == null) {
            null
        } else {
            when (right) {
                is BigDecimal -> operateBigDecimal(left, right)
                is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
                is Int -> operateBigDecimal(left, BigDecimal(right))
                is Long -> operateBigDecimal(left, BigDecimal(right))
                is Boolean -> null
                is String,
                is Char -> null
                else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
            }
        }
    }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): BigDecimal {
        return left.remainder(right)
    }

    /**
     * A null dividend always gives null, whatever the divisor.
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return null
    }
}
