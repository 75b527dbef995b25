package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr

/**
 * The caller's side in the tests: references and variables read their values from a map by name.
 */
class MapContext(private val values: Map<String, Any?>) : IExecuteContext {
    /**
     * Every lookup in order, so a test can check which references and variables were read.
     */
    val asked = ArrayList<IExpr>()

    override fun getValue(expr: IExpr): Any? {
        asked.add(expr)
        return when (expr) {
            is IRefExpr -> values[expr.name]
            is IVariantExpr -> values[expr.name]
            else -> throw IllegalArgumentException(expr.encode())
        }
    }
}

/**
 * A fresh engine and context per call; any name not given reads as null.
 */
fun eval(formula: String, vararg values: Pair<String, Any?>): Any? {
    return DragonEngine().parse(formula).execute(MapContext(mapOf(*values)))
}
