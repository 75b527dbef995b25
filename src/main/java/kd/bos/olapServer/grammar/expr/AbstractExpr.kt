/*
 * Base expression that records its position in the formula and decides data type compatibility
 * through one bitmask per expected type.
 */
package kd.bos.olapServer.grammar.expr

abstract class AbstractExpr : IExpr {

    override var charIndexAtFormula: Int = 0

    companion object {
        // 按模板数据类型索引，每项为可兼容的实际数据类型的位掩码
        private val COMPATIBILITY = intArrayOf(
                127,
                127,
                61,
                57,
                25,
                41,
                65)

        /**
         * 判断模板的数据类型是否适合该实际数据的类型
         *
         * @param expected 模板的数据类型（运行时、执行时指定的类型）
         * @param real     该实际数据的类型（静态分析时的类型）
         */
        @JvmStatic
        protected fun isDataTypeCompatible(expected: Int, real: Int): Boolean {
            // The bit numbered real must be set in the mask for expected, which must be 0 to 6.
            // For example, expected 2 gives mask 61, binary 111101, which accepts 0 and 2 to 5 and
            // rejects 1.
            return getBit(COMPATIBILITY[expected], real)
        }

        /**
         * 判断掩码 mask 的第 bit 位（从 0 开始）是否为 1
         */
        private fun getBit(mask: Int, bit: Int): Boolean {
            return (mask shr bit) and 1 == 1
        }
    }
}
