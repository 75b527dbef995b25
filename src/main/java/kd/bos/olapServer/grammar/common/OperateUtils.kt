/*
 * Provides unary plus and minus, zero or default tests, and value equality across Int, Long,
 * Float, Double, BigInteger, BigDecimal and Decimal6f. valueEquals dispatches on the first
 * argument's runtime type to a typed private overload. That overload dispatches on the second
 * argument and passes mixed pairs, narrower type first, to one valueEqualsNative overload. These
 * try exact long arithmetic and fall back to compareTo when scale or range rule that out.
 */
package kd.bos.olapServer.grammar.common

import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.grammar.common.IntCompactUtil.intCompact
import kd.bos.olapServer.grammar.dragonExpr.handler.DragonCompareHandler
import kd.bos.olapServer.grammar.exception.ExecuteException

import org.decimal4j.immutable.Decimal6f
import org.decimal4j.scale.Scale6f

object OperateUtils {

    /**
     * Read only by plus. When true, unary plus on a String or Char yields null instead of the
     * value.
     */
    var DEBUG = false

    /**
     * Index i holds 10^i for i from 0 to 18. 10^18 is the largest power of ten a Long can hold.
     */
    private val LONG_TEN_POWERS_TABLE = longArrayOf(
        1,
        10,
        100,
        1000,
        10000,
        100000,
        1000000,
        10000000,
        100000000,
        1000000000,
        10000000000,
        100000000000,
        1000000000000,
        10000000000000,
        100000000000000,
        1000000000000000,
        10000000000000000,
        100000000000000000,
        1000000000000000000)

    @JvmStatic
    fun isInScope(value: Any): Boolean {
        return when (value) {
            is BigDecimal -> IntCompactUtil.isInScope(value)
            is BigInteger -> IntCompactUtil.isInScope(value)
            else -> true
        }
    }

    @JvmStatic
    fun plus(value: Any?): Any? {
        return when (value) {
            is Number -> value
            is Boolean -> null
            is String, is Char -> if (DEBUG) null else value
            else -> value
        }
    }

    @JvmStatic
    fun negate(value: Any?): Any? {
        return when (value) {
            null -> null
            is BigDecimal -> {
                val negateValue = value.negate()
                // A negated BigDecimal outside the range IntCompactUtil accepts is raised as an
                // error rather than returned.
                if (isInScope(negateValue)) {
                    negateValue
                } else {
                    ExecuteException.throwEx(ExecuteException.unexpectedParamValue(
                        Res.commonFunctionException_3, negateValue.toString()))
                }
            }
            is Decimal6f -> {
                // MIN_VALUE has no positive Decimal6f counterpart, so its negation is returned as
                // a BigDecimal.
                if (value == Decimal6f.MIN_VALUE) {
                    value.toBigDecimal().negate()
                } else {
                    value.negate()
                }
            }
            is Int -> {
                // -(-2147483648) would wrap back to -2147483648, so this one value is widened to
                // Long 2147483648.
                if (value == Int.MIN_VALUE)
                    -value.toLong()
                else
                    -value
            }
            is Long -> {
                if (value == Long.MIN_VALUE)
                    -value.toBigDecimal()
                else
                    -value
            }
            is Float -> {
                -value
            }
            is Double -> {
                -value
            }
            is String, is Char, is Boolean -> null
            else -> throw ExecuteException.dataTypeError(Res.commonFunctionException_2, "-$value")
        }
    }

    @JvmStatic
    fun isNullOrDefaultValue(value: Any?): Boolean {
        // BigDecimal uses compareTo, so 0.00 counts as default. Other Number types such as Byte
        // are parsed from their text into a BigDecimal. Anything else, such as a Char, never
        // counts as default.
        return when (value) {
            null -> true
            is BigDecimal -> value.compareTo(BigDecimal.ZERO) == 0
            is Decimal6f -> value.isZero()
            is Int -> 0 == value
            is Long -> 0L == value
            is Boolean -> false == value
            is String -> value.isEmpty()
            is Float -> 0f == value
            is Double -> 0.0 == value
            is Short -> 0 == value
            is BigInteger -> BigInteger.ZERO == value
            is Number -> BigDecimal.ZERO.compareTo(BigDecimal(value.toString())) == 0
            else -> false
        }
    }

    @JvmStatic
    fun valueEquals(a: Any?, b: Any?): Boolean {
        // Both arguments are non-null here. The smart cast picks the typed overload, so Int 1,
        // Long 1, BigDecimal 1.00 and Decimal6f 1 all compare equal. Float, Double and non-numbers
        // fall to ==, so 1.0f does not equal Int 1.
        if (a != null && b != null) {

            return when (a) {
                is Int -> valueEquals(a, b)
                is Long -> valueEquals(a, b)
                is Decimal6f -> valueEquals(a, b)
                is BigDecimal -> valueEquals(a, b)
                is BigInteger -> valueEquals(a, b)
                is String -> a == b
                else -> a == b
            }
        }
        return a == null && b == null
    }

    @JvmStatic
    fun less(a: Any?, b: Any?): Boolean {
        // The handler result is cast to Int and only its sign is tested, so a non-Int result makes
        // the cast throw.
        return (DragonCompareHandler.lessInstance.operate(a, b) as Int) < 0
    }

    @JvmStatic
    fun larger(a: Any?, b: Any?): Boolean {
        return (DragonCompareHandler.largerInstance.operate(a, b) as Int) > 0
    }

    @JvmStatic
    fun lessEqual(a: Any?, b: Any?): Boolean {
        return (DragonCompareHandler.lessEqualInstance.operate(a, b) as Int) <= 0
    }

    @JvmStatic
    fun largerEqual(a: Any?, b: Any?): Boolean {
        return (DragonCompareHandler.largerEqualInstance.operate(a, b) as Int) >= 0
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: Long): Boolean {
        return a.toLong() == b
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: Decimal6f): Boolean {
        // Decimal6f holds value times 10^6 as a long, so 3 matches unscaled 3000000. An Int times
        // 10^6 always fits in a Long.
        return a.toLong() * Scale6f.SCALE_FACTOR == b.unscaledValue()
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: BigInteger): Boolean {
        return b compareTo a.toLong().toBigInteger() == 0
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: BigDecimal): Boolean {
        val intCompact = b.intCompact
        val scale = b.scale()
        // A compact value of Long.MIN_VALUE or a scale outside 0..9 goes to the compareTo path.
        return if (intCompact == Long.MIN_VALUE || scale !in 0..9) {
            return b compareTo a.toLong().toBigDecimal() == 0
        } else if (scale == 0) {
            // 快速路径
            intCompact == a.toLong()
        } else {
            // Since |a| ≤ 2^31 and 10^9 keeps the product below Long.MAX_VALUE, this is exact. For
            // example, a=5 against 5.00 (compact 500, scale 2) gives 5*100 = 500, which is equal.
            a.toLong()* LONG_TEN_POWERS_TABLE[scale] == intCompact;
        }
    }


    @JvmStatic
    private fun valueEqualsNative(a: Long, b: Decimal6f): Boolean {
        // a * 1000000 must not overflow
        return (Long.MIN_VALUE / Scale6f.SCALE_FACTOR..Long.MAX_VALUE / Scale6f.SCALE_FACTOR).contains(a) && a * Scale6f.SCALE_FACTOR == b.unscaledValue()
    }
    @JvmStatic
    private fun valueEqualsNative(a: Long, b: BigInteger): Boolean {
        return b compareTo a.toBigInteger() == 0
    }
    @JvmStatic
    private fun valueEqualsNative(a: Long, b: BigDecimal): Boolean {
        val intCompact = b.intCompact
        val scale = b.scale()
        // Only scale 0 takes the fast path, because a Long times a power of ten may overflow. So 5
        // against 5.0 (scale 1) uses compareTo.
        return if (intCompact == Long.MIN_VALUE || scale != 0) {
            return b compareTo a.toBigDecimal() == 0
        } else {
            // 快速路径
            intCompact == a
        }
    }
    @JvmStatic
    private fun valueEqualsNative(a: Decimal6f, b: BigInteger): Boolean {
        return a.toBigDecimal() compareTo b.toBigDecimal() == 0
    }

    @JvmStatic
    private fun valueEqualsNative(a: Decimal6f, b: BigDecimal): Boolean {
        val intCompact = b.intCompact
        val scale = b.scale()
        // intCompact * 10 ** (6 - scale) == a.unscaledValue()
        // 通常要求 intCompact 不能超过 Scale6f 的数值范围,
        return if (scale !in 0..Decimal6f.SCALE ||
            (Long.MIN_VALUE / LONG_TEN_POWERS_TABLE[Decimal6f.SCALE - scale]) > intCompact ||
            (Long.MAX_VALUE / LONG_TEN_POWERS_TABLE[Decimal6f.SCALE - scale]) < intCompact) {
            return b compareTo a.toBigDecimal() == 0
        } else {
            // 快速路径
            intCompact* LONG_TEN_POWERS_TABLE[Decimal6f.SCALE - scale] == a.unscaledValue();
        }
    }

    @JvmStatic
    private fun valueEqualsNative(a: BigInteger, b: BigDecimal): Boolean {
        return a.toBigDecimal() compareTo b == 0
    }

    @JvmStatic
    private fun valueEquals(a: Int, b: Any): Boolean {
        return when (b) {
            is Int -> a == b
            is Long -> valueEqualsNative(a, b)
            is Decimal6f -> valueEqualsNative(a, b)
            is BigDecimal -> valueEqualsNative(a, b)
            is BigInteger -> valueEqualsNative(a, b)
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: Long, b: Any): Boolean {
        // Mixed pairs swap arguments where needed so each type pair has a single
        // valueEqualsNative.
        return when (b) {
            is Int -> valueEqualsNative(b, a)
            is Long -> a == b
            is Decimal6f -> valueEqualsNative(a, b)
            is BigDecimal -> valueEqualsNative(a, b)
            is BigInteger -> valueEqualsNative(a, b)
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: Decimal6f, b: Any): Boolean {
        return when (b) {
            is Int -> valueEqualsNative(b, a)
            is Long -> valueEqualsNative(b, a)
            is Decimal6f -> a.unscaledValue() == b.unscaledValue()
            is BigDecimal -> valueEqualsNative(a, b)
            is BigInteger -> valueEqualsNative(a, b)
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: BigInteger, b: Any): Boolean {
        return when (b) {
            is Int -> valueEqualsNative(b, a)
            is Long -> valueEqualsNative(b, a)
            is Decimal6f -> valueEqualsNative(b, a)
            is BigInteger -> a compareTo b == 0
            is BigDecimal -> valueEqualsNative(a, b)
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: BigDecimal, b: Any): Boolean {
        return when (b) {
            is Int -> valueEqualsNative(b, a)
            is Long -> valueEqualsNative(b, a)
            is Decimal6f -> valueEqualsNative(b, a)
            is BigInteger -> valueEqualsNative(b, a)
            is BigDecimal -> a compareTo b == 0
            else -> false
        }
    }
}
