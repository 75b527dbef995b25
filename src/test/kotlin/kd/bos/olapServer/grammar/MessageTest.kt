/*
 * Checks the text that DragonEngine.getDragonEngineExceptionMsg builds for scanner, parser and
 * execution errors. Each message template is filled with the offending characters or operands, in
 * the language of DragonEngine.currentLocale. The tests show that setting holding separately for
 * each thread.
 */
package kd.bos.olapServer.grammar

import java.util.Locale
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ScanCharException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MessageTest {

    private val engine = DragonEngine()

    private fun message(formula: String): String {
        val ex = assertThrows<AbstractDragonException>(formula) { engine.parse(formula) }
        return DragonEngine.getDragonEngineExceptionMsg(ex)
    }

    /**
     * currentLocale stays set on this thread, so English is put back for the next test.
     */
    @AfterEach
    fun resetLocale() {
        DragonEngine.currentLocale = Locale.ENGLISH
    }

    @Test
    fun errorsGiveAFilledMessageInTheThreadsLanguage() {
        // Each formula fails at parse: an unclosed string, a reserved character, an invalid
        // sequence, a missing operand, an unclosed bracket, an unknown function, and a number
        // beyond the long range.
        val formulas = listOf("'abc", "a#b", "1 <<2", "1+", "(1", "f(1)", "99999999999999999999")
        DragonEngine.currentLocale = Locale.ENGLISH
        val english = formulas.map { message(it) }
        DragonEngine.currentLocale = Locale.CHINESE
        val chinese = formulas.map { message(it) }

        assertEquals("String or reference not closed: '", english[0])
        assertEquals("Reserved character: #", english[1])
        assertEquals("Invalid character sequence: <<", english[2])
        assertEquals("Operand missing.", english[3])
        assertEquals("Unknown function.", english[5])
        // The range message names both long bounds.
        assertTrue(english[6].contains("-9223372036854775808") && english[6].contains("9223372036854775807"))
        assertEquals("保留字符：#", chinese[1])
        assertTrue(chinese[6].contains("-9223372036854775808"))
        for (i in formulas.indices) {
            // No % placeholder may be left, every message must differ between the two languages,
            // and each Chinese message must hold a CJK ideograph.
            assertFalse(english[i].contains("%"), english[i])
            assertFalse(chinese[i].contains("%"), chinese[i])
            assertNotEquals(english[i], chinese[i])
            assertTrue(chinese[i].any { it.code > 0x4e00 }, chinese[i])
        }

        // The language follows the calling thread.
        var other = ""
        // The new thread sets English only for itself, and the main thread still reads Chinese
        // after join.
        val thread = Thread {
            DragonEngine.currentLocale = Locale.ENGLISH
            other = message("a#b")
        }
        thread.start()
        thread.join()
        assertEquals("Reserved character: #", other)
        assertEquals("保留字符：#", message("a#b"))
    }

    @Test
    fun scannerAndExecutionErrorsHaveTheirMessagesToo() {
        DragonEngine.currentLocale = Locale.ENGLISH
        // The Scanner alone throws ScanCharException, with type 2 at index 4, where the double
        // quote opens.
        val scanError = assertThrows<ScanCharException> { Scanner().scan("1 + \"x") }
        assertEquals(2 to 4, scanError.type to scanError.idx)
        assertEquals("String or reference not closed: \"", DragonEngine.getDragonEngineExceptionMsg(scanError))

        val typeError = assertThrows<ExecuteException> { eval("[S] > 1", "S" to "a") }
        // The operands appear in the message, with the string quoted.
        assertEquals("Data type error: \"a\" > 1", DragonEngine.getDragonEngineExceptionMsg(typeError))
        val rangeError = assertThrows<ExecuteException> { eval("9223372036854775807 * 2") }
        // Long.MAX_VALUE * 2 leaves the long range.
        assertEquals("Result out of range: 9223372036854775807 * 2", DragonEngine.getDragonEngineExceptionMsg(rangeError))
    }
}
