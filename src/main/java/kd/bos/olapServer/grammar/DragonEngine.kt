/*
 * Turns formula strings into IExpr trees through one owned Parser, and offers static helpers that
 * sort expression nodes by kind and do runtime arithmetic and comparison. add and sub work on two
 * BigDecimals directly and check the result's range, while other operand pairs, and all mul and
 * div calls, go to per-operator calc handlers. Unary operations and comparisons go to
 * OperateUtils. DEBUG and currentLocale read and write shared state in OperateUtils and Res, so
 * setting them affects every engine.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale

import kd.bos.olapServer.grammar.common.IntCompactUtil
import kd.bos.olapServer.grammar.common.OperateUtils
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.dragonExpr.DragonOpEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMinus
import kd.bos.olapServer.grammar.dragonExpr.DragonOpNotEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpPlus
import kd.bos.olapServer.grammar.dragonExpr.handler.AddDragonCalcHandler
import kd.bos.olapServer.grammar.dragonExpr.handler.DivDragonCalcHandler
import kd.bos.olapServer.grammar.dragonExpr.handler.MulDragonCalcHandler
import kd.bos.olapServer.grammar.dragonExpr.handler.SubDragonCalcHandler
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.exception.ScanCharException
import kd.bos.olapServer.grammar.expr.ConstanceExpr
import kd.bos.olapServer.grammar.expr.DragonFunctionExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.NegativeExpr
import kd.bos.olapServer.grammar.expr.NumberExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.StringExpr

class DragonEngine {

    /**
     * register writes into this parser's function provider, and parse goes through the same parser
     * instance.
     */
    internal val parser = Parser()

    companion object {

        // Forwards to a global flag in OperateUtils rather than holding per-engine state.
        var DEBUG: Boolean
            get() = OperateUtils.DEBUG
            set(value) {
                OperateUtils.DEBUG = value
            }

        // Sets the locale in Res globally; getDragonEngineExceptionMsg reads its templates from
        // Res.currentBundle.
        var currentLocale: Locale
            get() = Res.currentLocale
            set(value) {
                Res.currentLocale = value
            }

        // Only string, number and named-constant nodes count, so a NegativeExpr wrapping a number
        // is not treated as constant.
        fun isConstant(expr: IExpr): Boolean {
            return expr is StringExpr || expr is NumberExpr || expr is ConstanceExpr
        }

        fun isNegative(expr: IExpr): Boolean {
            return expr is NegativeExpr
        }

        fun isOpPlus(expr: IExpr): Boolean {
            return expr is DragonOpPlus
        }

        fun isOpMinus(expr: IExpr): Boolean {
            return expr is DragonOpMinus
        }

        fun isStringExpr(expr: IExpr): Boolean {
            return expr is StringExpr
        }

        fun isRefExpr(expr: IExpr): Boolean {
            return expr is RefExpr
        }

        // DragonOpNotEqual is excluded explicitly so that only plain equality nodes match.
        fun isOpEqual(expr: IExpr): Boolean {
            return expr is DragonOpEqual && expr !is DragonOpNotEqual
        }

        // Compares by equality against the shared ConstanceExpr.NULL node.
        fun isNull(expr: IExpr): Boolean {
            return expr == ConstanceExpr.NULL
        }

        // Looks only at the node's declared return type code, not at any evaluated value.
        fun isBooleanReturnData(expr: IExpr): Boolean {
            return expr.returnDataType == 6
        }

        @JvmStatic
        fun add(left: Any?, right: Any?): Any? {
            // Two BigDecimals are added exactly, then the sum is range-checked. An out-of-range
            // sum throws ExecuteException instead of returning. Any other pair, including null or
            // mixed types, goes to AddDragonCalcHandler.
            if (left is BigDecimal && right is BigDecimal) {
                val result = left.add(right)
                if (isInScope(result)) {
                    return result
                }
                // The detail text shows both operands, e.g. "1.5 + 2" for left 1.5 and right 2.
                throw ExecuteException.returnDataOutScope(Res.commonFunctionException_3, "$left + $right")
            }
            return AddDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun sub(left: Any?, right: Any?): Any? {
            // Mirrors add: exact BigDecimal subtraction with the same range check, else
            // SubDragonCalcHandler.
            if (left is BigDecimal && right is BigDecimal) {
                val result = left.subtract(right)
                if (isInScope(result)) {
                    return result
                }
                throw ExecuteException.returnDataOutScope(Res.commonFunctionException_3, "$left - $right")
            }
            return SubDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun mul(left: Any?, right: Any?): Any? {
            // Unlike add and sub, there is no direct BigDecimal branch here; every operand pair
            // goes to the handler.
            return MulDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun div(left: Any?, right: Any?): Any? {
            return DivDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun plus(value: Any?): Any? {
            return OperateUtils.plus(value)
        }

        @JvmStatic
        fun isNullOrDefaultValue(value: Any?): Boolean {
            return OperateUtils.isNullOrDefaultValue(value)
        }

        @JvmStatic
        fun negate(value: Any?): Any? {
            return OperateUtils.negate(value)
        }

        @JvmStatic
        fun valueEquals(a: Any?, b: Any?): Boolean {
            return OperateUtils.valueEquals(a, b)
        }

        @JvmStatic
        fun less(a: Any?, b: Any?): Boolean {
            return OperateUtils.less(a, b)
        }

        @JvmStatic
        fun larger(a: Any?, b: Any?): Boolean {
            return OperateUtils.larger(a, b)
        }

        @JvmStatic
        fun lessEqual(a: Any?, b: Any?): Boolean {
            return OperateUtils.lessEqual(a, b)
        }

        @JvmStatic
        fun largerEqual(a: Any?, b: Any?): Boolean {
            return OperateUtils.largerEqual(a, b)
        }

        // The BigDecimal and BigInteger overloads both defer the range rule to IntCompactUtil.
        @JvmStatic
        fun isInScope(value: BigDecimal): Boolean {
            return IntCompactUtil.isInScope(value)
        }

        // Declared inside the companion, so the extension is callable only where companion members
        // are in scope. It returns null whenever IntCompactUtil does.
        @JvmStatic
        fun BigDecimal.tryInScale(): BigDecimal? {
            return IntCompactUtil.tryInScale(this)
        }

        @JvmStatic
        fun isInScope(value: BigInteger): Boolean {
            return IntCompactUtil.isInScope(value)
        }

        // Float and Double go through toString, so 0.1f becomes 0.1 rather than its longer binary
        // expansion. Long and Short are exact via valueOf. Int and other Number types also use
        // toString, e.g. 5 becomes 5. Anything else throws.
        @JvmStatic
        fun toDecimal(value: Any): BigDecimal {
            return when (value) {
                is Long -> BigDecimal.valueOf(value)
                is Float -> BigDecimal(value.toString())
                is Double -> BigDecimal(value.toString())
                is Short -> BigDecimal.valueOf(value.toLong())
                is BigInteger -> BigDecimal(value)
                is Number -> BigDecimal(value.toString())
                else -> throw ExecuteException.dataTypeError(Res.commonFunctionException_2, "${value::class.java} convertTo BigDecimal")
            }
        }

        // The template key is "DragonEngineException_" plus e.type, read from the current locale's
        // bundle. ExecuteException prefers its own message. ParserException fills in keyText only
        // when it is present. ScanCharException fills in the offending character.
        fun getDragonEngineExceptionMsg(e: AbstractDragonException): String {
            val retMsg = Res.currentBundle.getString("DragonEngineException_" + e.type)
            when (e) {
                is ExecuteException -> return e.message ?: retMsg
                is ParserException -> {
                    if (e.keyText == null) {
                        return retMsg
                    }
                    return String.format(retMsg, e.keyText)
                }
                is ScanCharException -> return String.format(retMsg, e.char)
                else -> return retMsg
            }
        }
    }

    /**
     * Wraps the definition in DragonFunctionExpr. With FunctionProvider.regist, names are
     * case-insensitive and a later registration of the same name replaces the earlier one.
     */
    fun register(funDef: DragonFunction) {
        val functionExpr = DragonFunctionExpr(funDef)
        this.parser.functionProvider.regist(functionExpr)
    }


    @Throws(ParserException::class)
    fun parse(formula: String?): IExpr {
        return this.parser.parse(formula)
    }
}
