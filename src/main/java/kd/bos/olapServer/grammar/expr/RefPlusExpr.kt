/*
 * A reference encoded between backticks instead of square brackets, with evaluation inherited from
 * RefExpr.
 */
package kd.bos.olapServer.grammar.expr

/**
 * Excel风格的引用表达式
 */
class RefPlusExpr : RefExpr {
    /**
     * Excel风格的引用字段
     *
     * @param name           字段名
     * @param isContainMarks true - 表明name含首尾`，构造时会将首尾字符去掉，如：`A`去掉后为A
     */
    constructor(name: String, isContainMarks: Boolean) : super(name, isContainMarks)

    /**
     * Prints the stored name between backticks, whatever isContainMarks was at construction.
     */
    override fun encode(): String {
        val sb = StringBuilder()
        sb.append('`').append(name).append(
            '`'
        )
        return sb.toString()
    }
}
