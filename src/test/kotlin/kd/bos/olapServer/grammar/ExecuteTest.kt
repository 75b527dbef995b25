/*
 * Runs parsed formulas against MapContext values and checks the results. The cases cover
 * arithmetic across Int, Long, BigDecimal, Decimal6f, strings and null, then comparisons, logic,
 * trial runs of a conditional, encode-then-parse round trips, and cross-table references with
 * their cube-call text. Most cases go through eval, which parses with a fresh DragonEngine each
 * time.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExecuteTest {

    @Test
    fun evaluatesAgainstTheCallersValues() {
        val ctx = MapContext(mapOf("Price" to BigDecimal("12.5"), "Qty" to 3, "A" to 5, "x" to "yes"))
        val engine = DragonEngine()
        // 12.5 * 3 = 37.5, and minus 2 gives 35.5, because * binds before -.
        assertEquals(BigDecimal("35.5"), engine.parse("[Price]*[Qty]-2").execute(ctx))
        assertEquals("yes", engine.parse("[A] != null ? x : 0").execute(ctx))
        // Missing is not in the map, so the reference reads null, the != test is false, and the
        // else branch 0 is returned.
        assertEquals(0, engine.parse("[Missing] != null ? x : 0").execute(ctx))
    }

    @Test
    fun arithmeticAcrossTypes() {
        // Int.MAX_VALUE + 1 does not fit an Int, so the sum comes back as the Long 2147483648.
        assertEquals(2147483648L, eval("[I] + 1", "I" to Int.MAX_VALUE))
        assertEquals(Decimal6f.valueOf(3.5), eval("[D] + 2", "D" to Decimal6f.valueOf(1.5)))
        assertEquals(BigDecimal("7.5"), eval("[B] * [L]", "B" to BigDecimal("2.5"), "L" to 3L))
        // The quotient is held to 15 fraction digits.
        assertEquals(BigDecimal("0.333333333333333"), eval("1/3"))
        assertEquals(1L, eval("[L] % 3", "L" to 7L))
        assertEquals(1, eval("null + 1"))
        assertNull(eval("1 * null"))
        assertEquals(-2, eval("null - 2"))
        assertEquals(3, eval("3 - 'x'"))
        assertEquals("a", eval("'a' + 'A'"))
        assertNull(eval("'a' + 'b'"))
        // A chain is added left to right, a bracketed sum on the right as one operand.
        assertNull(eval("'a' + 'A' + 'b'"))
        assertEquals("a", eval("'a' + ('A' + 'b')"))
        // The sum mixes Int and Long operands, so only its value, 1+2+3+4 = 10, is compared and
        // not its type.
        assertTrue(DragonEngine.valueEquals(10, eval("1 + 2 + [L] + [I]", "L" to 3L, "I" to 4)))
    }

    @Test
    fun comparisonsLogicAndTheConditional() {
        assertEquals(true, eval("'ab' < 'b'"))
        assertEquals(true, eval("null < 3"))
        assertEquals(true, eval("[D] >= 1.5", "D" to Decimal6f.valueOf(1.5)))
        // A Long 2 equals the decimal 2.0 by value.
        assertEquals(true, eval("[L] == 2.0", "L" to 2L))
        assertEquals(false, eval("[L] != 2", "L" to 2L))
        assertEquals(true, eval("[N] == 0", "N" to null))
        // A string and a number are never equal here, because no conversion is made.
        assertEquals(false, eval("'1' == 1"))
        // Both formulas parse, but ordering a string against a number, or one boolean against
        // another, fails at run time with type 16.
        assertEquals(16, assertThrows<ExecuteException> { eval("[S] > 1", "S" to "a") }.type)
        assertEquals(16, assertThrows<ExecuteException> { eval("true < false") }.type)
        assertEquals(false, eval("[A] && true", "A" to "yes"))
        assertEquals(true, eval("[A] || !false", "A" to null))
        // C is the number 1, not a Boolean true, so the else branch 2 is taken.
        assertEquals(2, eval("[C] ? 1 : 2", "C" to 1))
        // The right side of && and || is read only when it decides.
        val ctx = MapContext(mapOf("B" to true))
        // false && [B] is false without reading B, and false || true is true, which then skips the
        // last [B].
        DragonEngine().parse("false && [B] || true || [B]").execute(ctx)
        assertTrue(ctx.asked.isEmpty())
    }

    @Test
    fun trialRunOfAConditionalTakesBothBranchesAndNoCondition() {
        // MapContext holds no C, so the trial run must not need the condition's value.
        val expr = DragonEngine().parse("[C] > 1 ? [T] : [F]")
        fun trial(t: Any?, f: Any?) = expr.testExecute(MapContext(mapOf("T" to t, "F" to f)))
        assertEquals(5, trial(0, 5))
        assertEquals("x", trial("x", null))
        assertNull(trial(0, ""))
        val prime = trial(2, 3) as BigDecimal
        // For two numbers, the trial value is only checked to be a probable prime between 101 and
        // 197.
        assertTrue(prime.toInt() in 101..197 && prime.toInt().toBigInteger().isProbablePrime(20))
    }

    @Test
    fun encodedTextKeepsTheGrouping() {
        val ctx = MapContext(mapOf("A" to 2, "B" to 3))
        // The formula true ? 1 : false ? 2 : 3 gains brackets around its else branch. The formula
        // 2.50 + 1e2 prints as 2.5+100, because trailing zeros are dropped and a negative scale is
        // set to 0.
        val cases = mapOf(
            "-(1+2)" to "-(1+2)", "-(-1)" to "-(-1)", "2 - -1" to "2--1", "1-(2-3)" to "1-(2-3)",
            "(1+2)*3" to "(1+2)*3", "1+2*3" to "1+2*3", "!(!true)" to "!(!true)", "!([A] > 1)" to "!([A]>1)",
            "true ? (false ? 1 : 2) : 3" to "true?(false?1:2):3", "true ? 1 : (false ? 2 : 3)" to "true?1:(false?2:3)",
            "(true ? 1 : 2) ? 3 : 4" to "(true?1:2)?3:4",
            "true ? 1 : false ? 2 : 3" to "true?1:(false?2:3)", "(true || false) && false" to "(true||false)&&false", """'a"b\\c'""" to """"a\"b\\c"""",
            "Sheet[A] + `B` + v" to "Sheet[A]+`B`+v", "2.50 + 1e2" to "2.5+100")
        // Each formula must encode to the expected text, that text must encode to itself again,
        // and both trees must give equal values.
        for ((formula, text) in cases) {
            val expr = DragonEngine().parse(formula)
            assertEquals(text, expr.encode(), formula)
            val again = DragonEngine().parse(text)
            assertEquals(text, again.encode(), formula)
            assertTrue(DragonEngine.valueEquals(expr.execute(ctx), again.execute(ctx)), formula)
        }
        // -(1+2) keeps its brackets, so the reparsed text gives -3 rather than the 1 of -1+2.
        assertEquals(-3L, DragonEngine().parse(DragonEngine().parse("-(1+2)").encode()).execute(ctx))
    }

    @Test
    fun crossTableReferenceAndItsCubeCall() {
        val expr = DragonEngine().parse("Sales[Amount]") as RefOtherExpr
        assertEquals("Sales", expr.target)
        assertEquals("Amount", expr.name)
        assertEquals("Sales[Amount]", expr.encode())
        assertEquals("cube('Sales','Amount')", expr.toFun())
        assertEquals("cube('Sales')", RefOtherExpr("Sales", "").toFun())
        // Only the name is looked up, so Amount gives 7 whatever the target.
        assertEquals(7, expr.execute(MapContext(mapOf("Amount" to 7))))
        // The cube-call text is a call that the engine itself reads.
        val engine = DragonEngine()
        // cube takes two arguments of type code 1 and joins them with a dot.
        engine.register(DragonFunction("cube", intArrayOf(1, 1), 2) { "${it[0]}.${it[1]}" })
        assertEquals("Sales.Amount", engine.parse(expr.toFun()).execute(MapContext(emptyMap())))
    }
}
