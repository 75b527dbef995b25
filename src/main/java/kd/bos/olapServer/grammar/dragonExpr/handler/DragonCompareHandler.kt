/*
 * Compares a left operand with a right operand of loosely typed expression values and returns an
 * ordering number rather than a boolean: negative, zero or positive as left is below, equal to or
 * above right. Each operateLeftX override branches on the runtime type of the right value and
 * converts mixed numeric pairs to Int, Decimal6f or BigDecimal before a private helper compares
 * them. A null operand counts as zero for numbers, text compares only with text, and booleans are
 * rejected.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import kd.bos.olapServer.grammar.DragonEngine
import org.decimal4j.immutable.Decimal6f
import java.math.BigDecimal
import java.math.BigInteger

/**
 * 比较处理器
 */
class DragonCompareHandler private constructor(val name: String) : DragonCalcHandler() {

    /**
     * There is one shared instance per operator symbol, and the constructor is private. The
     * comparison logic never branches on name; name only labels the error raised for unsupported
     * pairs.
     */
    companion object {
        val largerInstance = DragonCompareHandler(">")
        val largerEqualInstance = DragonCompareHandler(">=")
        val lessInstance = DragonCompareHandler("<")
        val lessEqualInstance = DragonCompareHandler("<=")
    }

    /**
     * Booleans are never ordered, so any comparison with a boolean on the left raises the
     * unsupported-operand error.
     */
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return operateBool(left, right)
    }

    override fun operateLeftChar(left: String, right: Any?): Any {
        return operateLeftStr(left, right)
    }

    /**
     * Uses lexicographic String.compareTo, so the result is the gap between the first differing
     * chars or the difference in length, not only -1, 0 or 1. For example, "c" against "a" gives
     * 2.
     */
    override fun operateLeftStr(left: String, right: Any?): Any {
        return when (right) {
            is String,
            is Char -> left.compareTo(right.toString())
            else -> throw notSupportExcept(left, right, name)
        }
    }

    override fun operateLeftLong(left: Long, right: Any?): Any? {
        // A null right counts as zero, so the result is the sign of left: 5 gives 1 and -3 gives
        // -1.
        return if (right == null) {
            when {
                left == 0L -> 0
                left > 0L -> 1
                else -> -1
            }
        } else {
            // Numeric pairs are compared through BigDecimal. A string or char right goes to
            // operateStr, which rejects the numeric left.
            when (right) {
                is Int -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
                is Long -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
                is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
                is Decimal6f -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
                is Boolean -> operateBool(left, right)
                is String,
                is Char -> operateStr(left, right.toString())
                else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
            }
        }
    }

    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return if (right == null) {
            when {
                left == 0 -> 0
                left > 0 -> 1
                else -> -1
            }
        } else {
            // Int against Int stays in integer arithmetic. An Int against a Decimal6f is lifted to
            // Decimal6f, so 3 against 2.5 gives 1.
            when (right) {
                is Int -> operateInt(left, right)
                is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
                is String,
                is Char -> operateStr(left, right.toString())
                is Boolean -> operateBool(left, right)
                is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
                else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
            }
        }
    }

    private fun operateInt(left: Int, right: Int): Int {
        return when {
            left == right -> {
                0
            }
            left < right -> {
                -1
            }
            else -> {
                1
            }
        }
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return if (right == null) {
            // A null right is compared against Decimal6f.ZERO, matching the zero rule of the other
            // numeric paths.
            this.operateDecimal6f(left, Decimal6f.ZERO)
        } else when (right) {
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> operateBool(left, right)
            is String,
            is Char -> operateStr(left, right.toString())
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    /**
     * Relies on Decimal6f's own equality and ordering; both sides share the same fixed scale.
     */
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Int {
        return when {
            left == right -> {
                0
            }
            left < right -> {
                -1
            }
            else -> {
                1
            }
        }
    }

    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return if (right == null) {
            when {
                // A null right yields the sign of left via signum, so -0.5 gives -1.
                left.signum() == 0 -> 0
                left.signum() > 0 -> 1
                else -> -1
            }
        } else {
            when (right) {
                is BigDecimal -> operateBigDecimal(left, right)
                is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
                is Int -> operateBigDecimal(left, BigDecimal(right))
                is Long -> operateBigDecimal(left, BigDecimal(right))
                is Boolean -> operateBool(left, right)
                is String,
                is Char -> operateStr(left, right.toString())
                else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
            }
        }
    }

    /**
     * Only a String or Char left can be compared with text. A numeric left that reaches this
     * method ends in the unsupported-operand error.
     */
    private fun operateStr(left: Any, right: String): Any {
        return when (left) {
            is String,
            is Char -> left.toString().compareTo(right)
            else -> throw notSupportExcept(left, right, name)
        }
    }


    private fun operateBool(left: Any?, right: Any?): Any {
        throw notSupportExcept(left, right, name)
    }

    /**
     * Uses compareTo rather than equals, so scale is ignored: 1.0 against 1.00 gives 0.
     */
    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Int {
        return when {
            left.compareTo(right) == 0 -> {
                0
            }
            left.compareTo(right) < 0 -> {
                -1
            }
            else -> {
                1
            }
        }
    }

    /**
     * A null left acts as zero against every numeric right, and null against null is equal. For
     * example, null against 7 gives 0.compareTo(7), which is negative.
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any {
        return when (right) {
            null -> 0
            is BigDecimal -> {
                // Only the sign of right matters against zero: 5.2 has signum 1, so 0.compareTo(1)
                // gives -1.
                val rightSign = right.signum()
                BigDecimal.ZERO.signum().compareTo(rightSign)
            }
            is Decimal6f -> {
                Decimal6f.ZERO.compareTo(right)
            }
            is Int -> {
                0.compareTo(right)
            }
            is Long -> {
                0L.compareTo(right)
            }
            is Float -> {
                0F.compareTo(right)
            }
            is Double -> {
                0.0.compareTo(right)
            }
            is String -> {
                "".compareTo(right)
            }
            is Short -> {
                (0).compareTo(right)
            }
            is BigInteger -> {
                (BigInteger.ZERO).compareTo(right)
            }
            is Number -> {
                // Remaining Number types are converted to BigDecimal through their string form
                // before being compared with zero.
                BigDecimal.ZERO.compareTo(BigDecimal(right.toString()))
            }
            else -> {
                throw notSupportExcept(null, right, name)
            }
        }
    }
}
