/*
 * Stores function expressions keyed by lowercased name, so registration and lookup ignore case;
 * search can be overridden.
 */
package kd.bos.olapServer.grammar

import java.util.HashMap

import kd.bos.olapServer.grammar.expr.AbstractFunctionExpr

open class FunctionProvider {

    private val _functions: MutableMap<String, AbstractFunctionExpr> = HashMap()

    fun regist(func: AbstractFunctionExpr) {
        // The same name in any case replaces the earlier entry.
        _functions[func.name.lowercase()] = func
    }

    open fun search(functionName: String): AbstractFunctionExpr? {
        return _functions[functionName.lowercase()]
    }

}
