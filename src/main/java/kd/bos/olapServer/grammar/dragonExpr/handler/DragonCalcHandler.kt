/*
 * Dispatches a binary operator on the runtime type of its left operand. operate routes BigDecimal,
 * Decimal6f, Int, Long, text, boolean and null to abstract methods that each operator implements.
 * Float, Double, Short, BigInteger and other Numbers are converted to BigDecimal and handed to
 * operateLeftBigDecimal. notSupportExcept and beyondScope build ExecuteException messages in the
 * form left, operator symbol, right.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.exception.ExecuteException

import org.decimal4j.immutable.Decimal6f

abstract class DragonCalcHandler {

    /**
     * Branch order matters: BigInteger is a Number, so it must be tested before the catch-all
     * Number branch. A Char is passed on as a one-character String, and a non-numeric type such as
     * a list throws a data type error.
     */
    fun operate(left: Any?, right: Any?): Any? {
        return when (left) {
            is BigDecimal -> operateLeftBigDecimal(left, right)
            is Decimal6f -> operateLeftDecimal6f(left, right)
            is Int -> operateLeftInt(left, right)
            is Long -> operateLeftLong(left, right)
            is String -> operateLeftStr(left, right)
            is Char -> operateLeftChar(left.toString(), right)
            is Boolean -> operateLeftBool(left, right)
            null -> operateLeftNull(null, right)
            is Float -> operateLeftFloat(left, right)
            is Double -> operateLeftDouble(left, right)
            is Short -> operateLeftShort(left, right)
            is BigInteger -> operateLeftBigInteger(left, right)
            is Number -> operateLeftNumber(left, right)
            else -> throw ExecuteException.dataTypeError(Res.commonFunctionException_2, left.javaClass.toString() + " convertTo BigDecimal")
        }
    }

    protected fun notSupportExcept(left: Any?, right: Any?, name: String): ExecuteException {
        return ExecuteException.dataTypeError(Res.commonFunctionException_2, getString(left) + " " + name + " " + getString(right))
    }

    protected fun beyondScope(left: Any?, right: Any?, name: String): ExecuteException {
        return ExecuteException.returnDataOutScope(Res.commonFunctionException_3, getString(left) + " " + name + " " + getString(right))
    }

    /**
     * Quotes text so messages tell strings from numbers, for example 5 + "5" versus 5 + 5; null
     * prints as the word null.
     */
    private fun getString(str: Any?): String {
        return if (str == null) "null" else {
            when (str) {
                is String -> "\"$str\""
                is Char -> "\"$str\""
                else -> str.toString()
            }
        }
    }

    open fun operateLeftNumber(left: Number, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left.toString()), right)
    }

    open fun operateLeftBigInteger(left: BigInteger, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left), right)
    }

    open fun operateLeftShort(left: Short, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal.valueOf(left.toLong()), right)
    }

    /**
     * Going through toString keeps the decimal as printed: 0.1 becomes BigDecimal 0.1, not the
     * exact binary expansion that the BigDecimal(Double) constructor would give.
     */
    open fun operateLeftDouble(left: Double, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left.toString()), right)
    }

    open fun operateLeftFloat(left: Float, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left.toString()), right)
    }

    abstract fun operateLeftBool(left: Boolean, right: Any?): Any?

    abstract fun operateLeftChar(left: String, right: Any?): Any?

    abstract fun operateLeftStr(left: String, right: Any?): Any?

    abstract fun operateLeftLong(left: Long, right: Any?): Any?

    abstract fun operateLeftInt(left: Int, right: Any?): Any?

    abstract fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any?

    abstract fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any?

    abstract fun operateLeftNull(left: Void?, right: Any?): Any?

}
