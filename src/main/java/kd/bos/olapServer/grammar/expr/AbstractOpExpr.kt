/*
 * Base for operator expressions that holds an array of sub-expressions. Both the constructor and
 * initInstanceFromSubExprs replace that array and then run the subclass's checkSubExprsDataType.
 * Shared helpers compare the count and each position's type against arrays of expected types.
 * Failures become ParserExceptions pointing at a position in the formula.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.exception.ParserException

abstract class AbstractOpExpr : AbstractExpr, IOpExpr {

    private var _subExprs: Array<IExpr>

    override val subExprs: Array<IExpr>
        get() = _subExprs

    /**
     * Sub-expressions stay empty and unchecked until initInstanceFromSubExprs runs, as
     * AbstractFunctionExpr.createInstance does.
     */
    constructor() : super() {
        this._subExprs = emptyArray()
    }

    constructor(subExprs: Array<IExpr>) : super() {
        this._subExprs = subExprs
        // The check runs before the subclass's own property initialisers, so overrides must rely
        // only on the array passed in.
        checkSubExprsDataType(subExprs)
    }

    protected fun initInstanceFromSubExprs(subExprs: Array<IExpr>) {
        this._subExprs = subExprs
        checkSubExprsDataType(subExprs)
    }

    @Throws(ParserException::class)
    protected abstract fun checkSubExprsDataType(subExprs: Array<IExpr>)

    /**
     * The count must match exactly. For example, two limits against three sub-expressions throws
     * code 15 at this expression's position.
     */
    protected fun checkSubExprsCommonImpl(subExprs: Array<IExpr>, subExprDataTypeLimit: IntArray) {
        if (subExprDataTypeLimit.size == subExprs.size) {

            innerCheckSubExprs(subExprs, subExprDataTypeLimit)

        } else {

            throw exUnmatchedParamCount(this)

        }
    }

    /**
     * Two signatures are tried in order, so if both arrays have the same length only the first is
     * ever checked.
     */
    protected fun checkSubExprsCommonImpl(subExprs: Array<IExpr>, subExprDataTypeLimit1: IntArray, subExprDataTypeLimit2: IntArray) {
        if (subExprDataTypeLimit1.size == subExprs.size) {

            innerCheckSubExprs(subExprs, subExprDataTypeLimit1)

        } else if (subExprDataTypeLimit2.size == subExprs.size) {

            innerCheckSubExprs(subExprs, subExprDataTypeLimit2)

        } else {

            throw exUnmatchedParamCount(this)

        }
    }

    private fun innerCheckSubExprs(subExprs: Array<IExpr>, subExprDataTypeLimit: IntArray) {
        for (i in subExprDataTypeLimit.indices) {
            // The first incompatible sub-expression is reported at its own position, not at this
            // operator's position.
            if (!isDataTypeCompatible(subExprDataTypeLimit[i], subExprs[i].returnDataType)) {
                throw exUnmatchedDataType(subExprs[i])
            }
        }
    }

    companion object {

        /**
         * 用于 result 中指示出错的位置
         * 1) 当 subExpr 是一个简单的常量表达式时，可以更精准的指示出错的位置（指示到常量本身）
         */
        @JvmStatic
        protected fun exUnmatchedDataType(expr: IExpr): ParserException {
            return ParserException(14, expr.charIndexAtFormula)
        }

        @JvmStatic
        protected fun exUnmatchedParamCount(expr: IExpr): ParserException {
            return ParserException(15, expr.charIndexAtFormula)
        }

        // 数据类型多选一的时候，全部类型必须一致
        @JvmStatic
        protected fun exInconsistentDataType(expr: IExpr): ParserException {
            return ParserException(16, expr.charIndexAtFormula)
        }
    }
}
