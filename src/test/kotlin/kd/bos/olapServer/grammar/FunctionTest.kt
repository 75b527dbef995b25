/*
 * Checks functions registered on a DragonEngine. The cases are calls inside formulas, name lookup
 * that ignores case, and replacement by a later registration of the same name. Parse-time errors
 * are covered for unknown functions, wrong argument counts, wrong argument types and broken call
 * syntax, as is a Parser given its own FunctionProvider.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.AbstractFunctionExpr
import kd.bos.olapServer.grammar.expr.DragonFunctionExpr
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunctionTest {

    private val max = DragonFunction("MAX", intArrayOf(2, 2), 2) { if (DragonEngine.larger(it[0], it[1])) it[0] else it[1] }

    /**
     * Returns the exception's type and position as a pair, so each case is one assertion.
     */
    private fun parseError(engine: DragonEngine, formula: String): Pair<Int, Int> {
        val ex = assertThrows<ParserException>(formula) { engine.parse(formula) }
        return ex.type to ex.charIndexAtFormula
    }

    @Test
    fun registeredFunctionIsCalledInFormulas() {
        val engine = DragonEngine()
        engine.register(max)
        val expr = engine.parse("1 + max([A], [B] * 2) * 2")
        assertEquals("1+MAX([A],[B]*2)*2", expr.encode())
        // With A=6 and B=1, MAX(6, 2) = 6, times 2 plus 1 gives 13. With A=3 and B=4, MAX(3, 8) =
        // 8 gives 17.
        assertTrue(DragonEngine.valueEquals(13, expr.execute(MapContext(mapOf("A" to 6, "B" to 1)))))
        assertTrue(DragonEngine.valueEquals(17, expr.execute(MapContext(mapOf("A" to 3, "B" to 4)))))
        // Each call gets its own instance with its own arguments.
        assertEquals(2, engine.parse("Max(1, 2) + mAX(0, -1)").execute(MapContext(emptyMap())).toString().toInt())
        // A later function with the same name replaces the earlier one.
        engine.register(DragonFunction("max", intArrayOf(2), 2) { it[0] })
        assertEquals(5, engine.parse("MAX(5)").execute(MapContext(emptyMap())))
    }

    @Test
    fun callsAreCheckedAtParseTime() {
        val engine = DragonEngine()
        engine.register(max)
        // Another engine does not see it.
        assertEquals(13 to 4, parseError(DragonEngine(), "1 + MAX(1, 2)"))
        // A wrong argument count reports type 15 at the call's first character, and a wrong
        // argument type reports 14 at that argument, as with the string at 7.
        assertEquals(15 to 4, parseError(engine, "1 + MAX(1)"))
        assertEquals(15 to 0, parseError(engine, "MAX()"))
        assertEquals(14 to 7, parseError(engine, "MAX(1, 'x')"))
        assertEquals(14 to 4, parseError(engine, "MAX(1>2, 1)"))
        assertEquals(5 to 6, parseError(engine, "MAX(1,)"))
        assertEquals(5 to 4, parseError(engine, "MAX(,1)"))
        assertEquals(6 to 6, parseError(engine, "MAX(1 2)"))
        // An unclosed call reports type 7 at its opening bracket.
        assertEquals(7 to 3, parseError(engine, "MAX(1"))
    }

    @Test
    fun parserTakesAReplacedFunctionProvider() {
        val parser = Parser()
        parser.functionProvider = object : FunctionProvider() {
            // Only names beginning with twice resolve, each to a new one-argument function that
            // doubles its value, so twiceA(4) gives 8.
            override fun search(functionName: String): AbstractFunctionExpr? {
                return if (functionName.startsWith("twice")) DragonFunctionExpr(DragonFunction(functionName, intArrayOf(2), 2) {
                    DragonEngine.mul(it[0], 2)
                }) else null
            }
        }
        assertEquals(8L, parser.parse("twiceA(4)").execute(MapContext(emptyMap())))
        // MAX is unknown to this parser, so parsing fails with type 13.
        assertEquals(13, assertThrows<ParserException> { parser.parse("MAX(1, 2)") }.type)
    }
}
