/*
 * Implements the "-" operator for the dragon expression engine, with one override per left operand
 * type that branches on the right operand. A null or non-numeric left operand turns the result
 * into OperateUtils.negate(right), as though the left were absent. A null, Boolean, String or Char
 * right operand returns the left unchanged. Long and Int pairs subtract as Long, and Decimal6f
 * pairs subtract on their unscaled values. Other mixes go through BigDecimal, checked by
 * DragonEngine.isInScope, and results out of range throw the error built by beyondScope.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

object SubDragonCalcHandler : DragonCalcHandler() {

    /**
     * Passed to beyondScope so that the overflow error names the operator.
     */
    private const val name: String = "-"

    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftChar(left: String, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftStr(left: String, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            // A missing or non-numeric right operand acts like zero, so the left value is returned
            // with its own type kept.
            null -> left
            is Int -> operateLong(left, right.toLong())
            is Long -> operateLong(left, right)
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left), right)
            is Decimal6f -> operateBigDecimal(BigDecimal.valueOf(left), right.toBigDecimal())
            is Boolean -> left
            is String, is Char -> left
            else -> operate(BigDecimal.valueOf(left), DragonEngine.toDecimal(right))
        }
    }

    private fun operateLong(left: Long, right: Long): Long {
        return try {
            // subtractExact throws instead of wrapping; for example, Long.MIN_VALUE minus 1
            // becomes a scope error.
            Math.subtractExact(left, right)
        } catch (ex: ArithmeticException) {
            throw beyondScope(left, right, name)
        }
    }

    /**
     * Int minus Int is widened to Long, where the difference, at most about 2^32 in magnitude,
     * cannot overflow. A Long right operand has no branch here, so it falls to the else path and
     * yields a BigDecimal.
     */
    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return when (right) {
            null -> left
            is Int -> left.toLong() - right.toLong()
            is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
            is Boolean -> left
            is String, is Char -> left
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
            else -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
        }
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            null -> left
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> left
            is String, is Char -> left
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any? {
        // Both operands have scale 6, so subtracting the unscaled longs gives the exact unscaled
        // difference.
        val x = left.unscaledValue()
        val y = right.unscaledValue()
        val r = x - y
        // overflow of the unscaled difference falls back to BigDecimal
        return if (((x xor y) and (x xor r)) < 0) {
            operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
        } else {
            // Without overflow the result stays a Decimal6f.
            Decimal6f.valueOfUnscaled(r)
        }
    }

    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            null -> left
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Boolean -> left
            is String, is Char -> left
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }
    }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any? {
        // No rounding is needed, because the scale of subtract is the larger operand scale; for
        // example, 1.5 minus 0.25 gives 1.25 with scale 2.
        val result = left.subtract(right)
        if (DragonEngine.isInScope(result)) {
            return result
        } else {
            // The error reports the two operands, not the difference.
            throw beyondScope(left, right, name)
        }
    }

}
