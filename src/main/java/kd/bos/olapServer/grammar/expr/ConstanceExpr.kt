package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 常量表达式：true、false、null
 */
class ConstanceExpr private constructor(private val _value: Boolean?) : AbstractExpr() {

    /**
     * Highest priority, so a constant is never bracketed when encoded.
     */
    override val priority: Int
        get() = 99

    /**
     * true and false are logical (6), as DragonCondExpr's condition expects; null fits any type.
     */
    override val returnDataType: Int
        get() = if (_value == null) 0 else 6

    override fun encode(): String {
        // A null value encodes as "null", which acceptAndCreate reads back as a null constant.
        return _value.toString()
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        return _value
    }

    /**
     * Equal by value, so each parsed constant keeps its own position and still equals NULL.
     */
    override fun equals(other: Any?): Boolean {
        // Compares values, not identity: the two nulls in "null == null" are separate objects,
        // each with its own position, yet both equal NULL.
        return other is ConstanceExpr && other._value == _value
    }

    override fun hashCode(): Int {
        // Agrees with equals: built from the value, and a null value hashes to 0.
        return _value.hashCode()
    }

    companion object {
        @JvmField
        val NULL = ConstanceExpr(null)

        /**
         * 能识别为常量则返回新的常量表达式，否则返回 null
         */
        @JvmStatic
        fun acceptAndCreate(word: String): ConstanceExpr? {
            // Exact, case-sensitive match; "True" is not a constant here.
            return when (word) {
                "true" -> ConstanceExpr(true)
                "false" -> ConstanceExpr(false)
                "null" -> ConstanceExpr(null)
                else -> null
            }
        }
    }
}
