/*
 * Checks DragonEngine's number and value rules, both through its static helpers and through
 * formulas parsed by an engine instance. Literals come back as Int, Long or BigDecimal, depending
 * on their size and whether they keep a fraction. Results must stay within the Long range and 15
 * fraction digits, and each kind of failure surfaces as an ExecuteException with its own type
 * code. The tests read that code and, where the text is fixed, the English message. Other tests
 * cover negation, the DEBUG switch, cross-type equality and ordering, default-value detection and
 * expression classification.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import kd.bos.olapServer.grammar.exception.ExecuteException
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ValueHelperTest {

    /**
     * Long.MAX_VALUE held as a BigDecimal, so the arithmetic helpers can be pushed exactly to the
     * edge of the allowed range.
     */
    private val longMax = BigDecimal.valueOf(Long.MAX_VALUE)

    /**
     * currentLocale is shared static state, and the message assertions compare against English
     * text, so it is reset before every test.
     */
    @BeforeEach
    fun english() {
        DragonEngine.currentLocale = Locale.ENGLISH
    }

    /**
     * Returns the caught exception so the caller can check its type code and message, not only
     * that something was thrown.
     */
    private fun executeError(block: () -> Any?): ExecuteException {
        return assertThrows<ExecuteException> { block() }
    }

    @Test
    fun literalsAreNarrowedAndNormalized() {
        assertEquals(42, eval("42"))
        // 3000000000 exceeds Int.MAX_VALUE (2147483647), so the literal comes back as a Long.
        assertEquals(3000000000L, eval("3000000000"))
        // BigDecimal.equals is scale-sensitive, so expecting "2.5" proves the trailing zero of
        // 2.50 was stripped.
        assertEquals(BigDecimal("2.5"), eval("2.50"))
        // An exponent literal with no fraction left after scaling, such as 1e5 or 1.e5, narrows to
        // the Int 100000.
        assertEquals(100000, eval("1e5"))
        assertEquals(100000, eval("1.e5"))
        assertEquals(BigDecimal("0.002"), eval("2e-3"))
        assertEquals(BigDecimal("0.123456789012345"), eval("0.123456789012345"))
        // tryInScale is reached as an extension inside DragonEngine's scope, hence
        // with(DragonEngine); it strips 12.500 to 12.5 and returns null once the scale exceeds 15.
        assertEquals(BigDecimal("12.5"), with(DragonEngine) { BigDecimal("12.500").tryInScale() })
        assertNull(with(DragonEngine) { BigDecimal("0.1234567890123456").tryInScale() })
    }

    @Test
    fun literalsOutOfRangeOrScaleRaise19WithAReadableMessage() {
        // Twenty nines lie past Long.MAX_VALUE, so parsing alone raises 19 before any evaluation.
        val range = executeError { DragonEngine().parse("99999999999999999999") }
        assertEquals(19, range.type)
        assertEquals("Number out of range, it must lie between -9223372036854775808 and 9223372036854775807.", range.message)
        val scale = executeError { DragonEngine().parse("1.1234567890123456") }
        assertEquals(19, scale.type)
        assertEquals("Too many fraction digits, at most 15 are allowed.", scale.message)
    }

    @Test
    fun resultsOutsideTheLongRangeRaise20() {
        assertEquals(20, executeError { eval("9223372036854775807+1") }.type)
        // 3000000000 × 4000000000 = 1.2e19, above Long.MAX_VALUE (about 9.22e18).
        assertEquals(20, executeError { eval("3000000000*4000000000") }.type)
        // -9223372036854775807 - 2 = -9223372036854775809, one below Long.MIN_VALUE.
        assertEquals(20, executeError { eval("-9223372036854775807-2") }.type)
        assertEquals(20, executeError { DragonEngine.add(longMax, BigDecimal.ONE) }.type)
        assertEquals(20, executeError { DragonEngine.sub(longMax.negate(), BigDecimal.TEN) }.type)
        assertEquals(20, executeError { DragonEngine.mul(longMax, BigDecimal("1.5")) }.type)
        assertEquals(20, executeError { DragonEngine.div(longMax, BigDecimal("0.5")) }.type)
        // Decimal6f keeps six fraction digits in a long, so its MAX_VALUE is near 9.2e12; adding
        // longMax still overflows.
        assertEquals(20, executeError { DragonEngine.add(Decimal6f.MAX_VALUE, longMax) }.type)
        // Reaching exactly Long.MAX_VALUE is allowed, so the upper bound is inclusive.
        assertEquals(longMax, DragonEngine.add(longMax.subtract(BigDecimal.ONE), BigDecimal.ONE))
        // Dividing two Ints yields a BigDecimal fraction, not truncated integer division.
        assertEquals(BigDecimal("0.5"), DragonEngine.div(1, 2).let { (it as BigDecimal).stripTrailingZeros() })
        // The exact product 0.33333333033333333…  is cut to 15 fraction digits.
        assertEquals(BigDecimal("0.333333330333333"), DragonEngine.mul(BigDecimal("0.33333333"), BigDecimal("1.000000000999999999")))
        // Subtracting two Ints yields a Long.
        assertEquals(3L, DragonEngine.sub(5, 2))
        assertFalse(DragonEngine.isInScope(longMax.add(BigDecimal.ONE)))
        // isInScope accepts Long.MIN_VALUE but rejects one beyond either end.
        assertTrue(DragonEngine.isInScope(BigInteger.valueOf(Long.MIN_VALUE)))
        assertFalse(DragonEngine.isInScope(BigInteger.valueOf(Long.MIN_VALUE).subtract(BigInteger.ONE)))
    }

    @Test
    fun negateWidensOrRefuses() {
        // -Int.MIN_VALUE does not fit an Int, so it widens to the Long 2147483648.
        assertEquals(-Int.MIN_VALUE.toLong(), DragonEngine.negate(Int.MIN_VALUE))
        assertEquals(BigDecimal.valueOf(Long.MIN_VALUE).negate(), DragonEngine.negate(Long.MIN_VALUE))
        assertEquals(Decimal6f.MIN_VALUE.toBigDecimal().negate(), DragonEngine.negate(Decimal6f.MIN_VALUE))
        assertEquals(Decimal6f.valueOf(-1.5), DragonEngine.negate(Decimal6f.valueOf(1.5)))
        // A String negates to null rather than raising.
        assertNull(DragonEngine.negate("x"))
        val range = executeError { DragonEngine.negate(BigDecimal("-9223372036854775808")) }
        assertEquals(19, range.type)
        assertEquals("Result out of range: 9223372036854775808", range.message)
        // An unsupported type raises 16, and the message joins "-" with the object's toString.
        val type = executeError { DragonEngine.negate(Any()) }
        assertEquals(16, type.type)
        assertTrue(type.message!!.startsWith("Data type error: -java.lang.Object@"), type.message)
    }

    @Test
    fun debugSwitchDropsTextBesideNothing() {
        // With DEBUG off, text beside null or alone passes through unchanged.
        assertEquals("a", DragonEngine.plus("a"))
        assertEquals("a", DragonEngine.add("a", null))
        try {
            // DEBUG is a global switch, so the finally block restores it for later tests.
            DragonEngine.DEBUG = true
            assertNull(DragonEngine.plus("a"))
            assertNull(DragonEngine.add("a", null))
            assertNull(eval("[S] + null", "S" to "a"))
            // Numbers are unaffected by DEBUG.
            assertEquals(1, DragonEngine.plus(1))
        } finally {
            DragonEngine.DEBUG = false
        }
        // A boolean gives null whatever DEBUG is.
        assertNull(DragonEngine.plus(true))
    }

    @Test
    fun valueEqualsMatchesNumbersAcrossTypes() {
        // Numeric types compare by value regardless of scale or class, so 5 equals 5.00.
        assertTrue(DragonEngine.valueEquals(5, BigDecimal("5.00")))
        assertTrue(DragonEngine.valueEquals(5L, Decimal6f.valueOf(5)))
        assertTrue(DragonEngine.valueEquals(5, 5L))
        assertTrue(DragonEngine.valueEquals(BigInteger.valueOf(5), 5))
        assertTrue(DragonEngine.valueEquals(Decimal6f.valueOf(1.5), BigDecimal("1.50")))
        assertTrue(DragonEngine.valueEquals(BigDecimal("1E+1"), 10L))
        assertTrue(DragonEngine.valueEquals(BigDecimal("1.5"), Decimal6f.valueOf(1.5)))
        assertTrue(DragonEngine.valueEquals(BigInteger.TEN, BigDecimal("10.0")))
        assertTrue(DragonEngine.valueEquals(Decimal6f.valueOf(7), BigInteger.valueOf(7)))
        assertFalse(DragonEngine.valueEquals(5, 6L))
        assertFalse(DragonEngine.valueEquals(5, BigDecimal("5.01")))
        assertFalse(DragonEngine.valueEquals(Long.MAX_VALUE, Decimal6f.MAX_VALUE))
        // A value far beyond the Long range never equals a small integer.
        assertFalse(DragonEngine.valueEquals(1, BigDecimal("1" + "0".repeat(30))))
        // 0.0000001 has seven fraction digits, more than Decimal6f holds, so it does not equal 1.
        assertFalse(DragonEngine.valueEquals(Decimal6f.valueOf(1), BigDecimal("0.0000001")))
        assertTrue(DragonEngine.valueEquals("a", "a"))
        assertTrue(DragonEngine.valueEquals(1.5, 1.5))
        // A number never equals its string form; null equals only null.
        assertFalse(DragonEngine.valueEquals(5, "5"))
        assertTrue(DragonEngine.valueEquals(null, null))
        assertFalse(DragonEngine.valueEquals(null, 0))
    }

    @Test
    fun comparisonsOfNumbersStringsAndNull() {
        assertTrue(DragonEngine.less("a", "b"))
        // A Char is compared with a String as text.
        assertTrue(DragonEngine.larger("b", 'a'))
        // null orders below numbers and strings.
        assertTrue(DragonEngine.less(null, 3))
        assertTrue(DragonEngine.larger(1, null))
        assertTrue(DragonEngine.less(null, "a"))
        assertTrue(DragonEngine.lessEqual(null, null))
        assertTrue(DragonEngine.largerEqual(2, BigDecimal("1.5")))
        assertTrue(DragonEngine.largerEqual(Decimal6f.valueOf(2), 2))
        assertTrue(DragonEngine.larger(3000000000L, 3))
        assertTrue(DragonEngine.lessEqual(-1.5, Decimal6f.ZERO))
        // Mixing text or booleans with numbers in an ordering raises 16.
        assertEquals(16, executeError { DragonEngine.less("a", 1) }.type)
        assertEquals(16, executeError { DragonEngine.less(1, "a") }.type)
        assertEquals(16, executeError { DragonEngine.larger(true, 1) }.type)
    }

    @Test
    fun nullOrDefaultValuesAndDecimals() {
        // Null, a zero of any numeric type (scale ignored), the empty string and false all count
        // as default values.
        for (v in listOf(null, 0, 0L, BigDecimal("0.00"), "", false, Decimal6f.ZERO, 0.toShort(), 0.0, BigInteger.ZERO))
            assertTrue(DragonEngine.isNullOrDefaultValue(v), "$v")
        for (v in listOf(1, -1L, BigDecimal("0.01"), "a", true, Decimal6f.ONE))
            assertFalse(DragonEngine.isNullOrDefaultValue(v), "$v")
        // The double converts by its decimal form, giving exactly 0.1 rather than its binary
        // expansion.
        assertEquals(BigDecimal("0.1"), DragonEngine.toDecimal(0.1))
        assertEquals(BigDecimal("12"), DragonEngine.toDecimal(BigInteger.valueOf(12)))
        assertEquals(16, executeError { DragonEngine.toDecimal("x") }.type)
    }

    @Test
    fun classifiesExpressions() {
        val engine = DragonEngine()
        fun p(formula: String) = engine.parse(formula)
        assertTrue(listOf("1", "'a'", "true", "null").all { DragonEngine.isConstant(p(it)) })
        // A leading minus makes a negation expression, so "-1" is not a constant.
        assertFalse(listOf("[A]", "v", "-1", "1+1").any { DragonEngine.isConstant(p(it)) })
        assertTrue(DragonEngine.isNegative(p("-[A]")))
        assertTrue(DragonEngine.isOpPlus(p("1+[A]")))
        assertFalse(DragonEngine.isOpPlus(p("1-[A]")))
        assertTrue(DragonEngine.isOpMinus(p("1-[A]")))
        assertTrue(DragonEngine.isStringExpr(p("\"a\"")))
        assertTrue(listOf("[A]", "`A`", "S[A]").all { DragonEngine.isRefExpr(p(it)) })
        // A bare name is not a reference; brackets, backticks or a prefixed bracket are.
        assertFalse(DragonEngine.isRefExpr(p("A")))
        assertTrue(DragonEngine.isOpEqual(p("1==[A]")))
        assertFalse(DragonEngine.isOpEqual(p("1!=[A]")))
        assertTrue(DragonEngine.isNull(p("null")))
        assertTrue(listOf("1>2", "!true", "true && [A]", "[A] != 1", "false").all { DragonEngine.isBooleanReturnData(p(it)) })
        // null, arithmetic, a reference and a ternary are not classed as boolean-returning, even
        // when the ternary's branches are constants.
        assertFalse(listOf("1+2", "[A]", "null", "true ? 1 : 2").any { DragonEngine.isBooleanReturnData(p(it)) })
    }
}
