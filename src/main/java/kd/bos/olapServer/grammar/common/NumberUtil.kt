package kd.bos.olapServer.grammar.common

import java.math.BigInteger

object NumberUtil {

    /**
     * A whole number as the smallest of Int and Long that holds it, so the handlers take their Int
     * and Long paths; a larger value stays a BigInteger.
     */
    @JvmStatic
    fun narrow(value: BigInteger): Any {
        // For example, 2^31 has bitLength 32 and becomes a Long; 2^63 has 64 and stays a
        // BigInteger.
        return when {
            value.bitLength() < 32 -> value.toInt()
            value.bitLength() < 64 -> value.toLong()
            else -> value
        }
    }
}
