package kd.bos.olapServer.grammar.common

import java.math.BigDecimal
import java.math.BigInteger

/**
 * The supported number range is that of a long, and fractions are held to 15 digits.
 */
object IntCompactUtil {

    /**
     * Longest fraction kept; a longer one is refused by tryInScale.
     */
    private const val FLOAT_SCALE_LENGTH = 15

    private val LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE)
    private val LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE)

    @JvmStatic
    fun isInScope(value: BigDecimal): Boolean {
        // Both bounds are inclusive.
        return value >= LONG_MIN && value <= LONG_MAX
    }

    @JvmStatic
    fun isInScope(value: BigInteger): Boolean {
        // bitLength below 64 is exactly the long range: (-2^63).bitLength() is 63, and 2^63's is
        // 64.
        return value.bitLength() < 64
    }

    /**
     * The value normalized, trailing zeros dropped, or null when its fraction is longer than 15
     * digits.
     */
    @JvmStatic
    fun tryInScale(value: BigDecimal): BigDecimal? {
        // Stripped first, so 1.500 counts as scale 1 and passes as 1.5.
        val normalized = value.stripTrailingZeros()
        return when {
            // For example, a value with 20 fraction digits gives null.
            normalized.scale() > FLOAT_SCALE_LENGTH -> null
            // 1E+5 is written out as 100000
            normalized.scale() < 0 -> normalized.setScale(0)
            else -> normalized
        }
    }

    /**
     * The unscaled value as a long, or Long.MIN_VALUE where it does not fit in one.
     */
    @JvmStatic
    val BigDecimal.intCompact: Long
        get() {
            val unscaled = this.unscaledValue()
            // Long.MIN_VALUE here also stands for an unscaled value too wide for a long.
            return if (unscaled.bitLength() < 64) unscaled.toLong() else Long.MIN_VALUE
        }

    @JvmStatic
    fun getLongMinValue(): Long {
        return Long.MIN_VALUE
    }

    @JvmStatic
    fun getLongMaxValue(): Long {
        return Long.MAX_VALUE
    }

    @JvmStatic
    fun getFloatScaleLength(): Int {
        return FLOAT_SCALE_LENGTH
    }
}
