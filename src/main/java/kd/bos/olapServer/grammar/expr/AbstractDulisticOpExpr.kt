/*
 * Base for two-operand expressions, which keeps left and right as sub-expressions 0 and 1. It
 * encodes them in infix form around encodeOp, adding parentheses where priorities require them.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 双目的操作
 */
abstract class AbstractDulisticOpExpr : AbstractOpExpr {

    constructor(
            left: IExpr,
            right: IExpr) : super(arrayOf(left, right))

    protected val leftExpr: IExpr
        get() = subExprs[0]

    protected val rightExpr: IExpr
        get() = subExprs[1]

    override fun encode(): String {
        return buildString {

            run {
                // The left side gets parentheses only when its priority is strictly lower, so an
                // equal-priority left operand such as a-b in (a-b)-c encodes as a-b-c.
                val isLeftLower = leftExpr.priority < priority
                if (isLeftLower) {
                    append('(')
                }
                append(leftExpr.encode())
                if (isLeftLower) {
                    append(')')
                }
            }

            append(encodeOp())

            run {
                // The right side also gets parentheses at equal priority, so a-(b-c) keeps its
                // grouping instead of encoding as a-b-c.
                val isRightLower = rightExpr.priority <= priority
                if (isRightLower) {
                    append('(')
                }
                append(rightExpr.encode())
                if (isRightLower) {
                    append(')')
                }
            }
        }
    }

    /**
     * 生成表达式连接符（左右中间的那个）
     */
    protected abstract fun encodeOp(): String
}
