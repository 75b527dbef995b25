/*
 * Parses a numeric literal once, when the node is built, into the value that execute returns and
 * encode prints.
 */
package kd.bos.olapServer.grammar.expr

import java.math.BigDecimal

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.IntCompactUtil
import kd.bos.olapServer.grammar.common.NumberUtil
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 常量数值表达式
 */
class NumberExpr(number: String) : AbstractExpr() {
    /**
     * This is an immediately invoked lambda, so an out-of-range or over-precise literal throws
     * ExecuteException at construction. A non-numeric string makes BigDecimal throw
     * NumberFormatException.
     */
    private val _number: Any = {
        var numberTemp = BigDecimal(number)
        if (!IntCompactUtil.isInScope(numberTemp)) {
            throw ExecuteException.unexpectedParamValue(
                Res.constNodeException_1,
                IntCompactUtil.getLongMinValue(), IntCompactUtil.getLongMaxValue()
            )
        }
        val decimal: BigDecimal? = IntCompactUtil.tryInScale(numberTemp)
        if (decimal == null) {
            throw ExecuteException.unexpectedParamValue(
                Res.constNodeException_2,
                IntCompactUtil.getFloatScaleLength()
            )
        }
        numberTemp = decimal
        if (numberTemp.scale() > 0) {
            numberTemp
        } else {
            NumberUtil.narrow(numberTemp.toBigInteger())
        }
    }()

    override val returnDataType: Int
        get() = 2

    override val priority: Int
        get() = 99

    override fun encode(): String {
        return _number.toString()
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any {
        return _number
    }
}
