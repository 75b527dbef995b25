/*
 * Checks the trees the parser builds: which node class each operator gives, and how priority and
 * left grouping shape the tree. It also checks where constants record their positions, and how an
 * IContextRelativedExprConfirmer sees and can refuse references and variables. The last cases
 * check the type and position that each syntax or scanner error reports. Trees are read through
 * sub, and values through eval and MapContext.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.dragonExpr.*
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ParserTest {

    /**
     * Follows subExprs by each index of path in turn, and every node on the way must be an
     * IOpExpr.
     */
    private fun sub(expr: IExpr, vararg path: Int): IExpr {
        var e = expr
        for (i in path) e = (e as IOpExpr).subExprs[i]
        return e
    }

    @Test
    fun parsesEveryKindOfOperandAndOperator() {
        // From loosest to tightest binding, the tree runs ?:, ||, &&, == and !=, the comparisons,
        // + and -, then * / and %. The + and - chain groups left, so Minus holds Plus, and v % 2.5
        // / 'x\'y' groups as (v % 2.5) / 'x\'y'.
        val tree = DragonEngine().parse("""[A] + `B` * Sheet[C] - v % 2.5 / 'x\'y' > "q\\" == !true && -1 <= 2 || null != false ? (1) : 0""")
        assertTrue(tree is DragonCondExpr)
        val or = sub(tree, 0)
        assertTrue(or is DragonOpLogicOr)
        assertTrue(sub(or, 1) is DragonOpNotEqual)
        assertTrue(sub(or, 1, 0) is ConstanceExpr)
        val and = sub(or, 0)
        assertTrue(and is DragonOpLogicAnd)
        assertTrue(sub(and, 1) is DragonOpLessEqual)
        assertTrue(sub(and, 1, 0) is NegativeExpr)
        val equal = sub(and, 0)
        assertTrue(equal is DragonOpEqual)
        assertTrue(sub(equal, 1) is NotExpr)
        val larger = sub(equal, 0)
        assertTrue(larger is DragonOpLarger)
        // In the raw string, "q\\" is q followed by an escaped backslash, so the value is q and
        // one backslash.
        assertEquals("q\\", (sub(larger, 1) as StringExpr).execute(MapContext(emptyMap())))
        val minus = sub(larger, 0)
        assertTrue(minus is DragonOpMinus)
        val plus = sub(minus, 0)
        assertTrue(plus is DragonOpPlus)
        assertEquals("A", (sub(plus, 0) as RefExpr).name)
        assertTrue(sub(plus, 1) is DragonOpMultiply)
        assertEquals("B", (sub(plus, 1, 0) as RefPlusExpr).name)
        val other = sub(plus, 1, 1) as RefOtherExpr
        assertEquals("Sheet", other.target)
        assertEquals("C", other.name)
        val divide = sub(minus, 1)
        assertTrue(divide is DragonOpDivide)
        assertTrue(sub(divide, 0) is DragonOpMod)
        assertTrue(sub(divide, 0, 0) is VariantExpr)
        assertEquals("x'y", (sub(divide, 1) as StringExpr).execute(MapContext(emptyMap())))
        // The (1) loses its brackets and stays a plain number.
        assertTrue(sub(tree, 1) is NumberExpr)
        // The Parser itself gives the same tree.
        assertEquals(tree.encode(), Parser().parse(tree.encode()).encode())
    }

    @Test
    fun operatorsGroupByPriorityAndToTheLeft() {
        // The result is (8-2)-1 = 5, not 8-(2-1) = 7.
        assertEquals(5L, eval("8-2-1"))
        // The result is (7%3)*2 = 2, not 7%6 = 1.
        assertEquals(2L, eval("7%3*2"))
        // compareTo is used, so a differing scale does not matter.
        assertEquals(0, java.math.BigDecimal("2.5").compareTo(eval("10/4") as java.math.BigDecimal))
        assertTrue(DragonEngine.valueEquals(14, eval("2+3*4")))
        assertTrue(DragonEngine.valueEquals(-6, eval("-2*3")))
        assertEquals(true, eval("1+1 == 2 && !(1 > 2)"))
        // With A=5, !(5>1) is false, so && is false and || false stays false. A=0 makes both sides
        // of && true.
        assertEquals(false, eval("!([A]>1) && [B]<=2 || false", "A" to 5, "B" to 2))
        assertEquals(true, eval("!([A]>1) && [B]<=2 || false", "A" to 0, "B" to 2))
        // && binds tighter than ||, a conditional in either branch groups to the right, and
        // prefix operators stack.
        assertEquals(true, eval("true || false && false"))
        // The else branch groups as false ? 2 : 3, giving 1. A conditional in the then-branch, as
        // on the next line, gives 2.
        assertEquals(1, eval("true ? 1 : false ? 2 : 3"))
        assertEquals(2, eval("true ? false ? 1 : 2 : 3"))
        // ?: binds looser than ||, so the condition is [A] || false.
        assertEquals(true, eval("[A] || false ? true : false", "A" to true))
        assertTrue(DragonEngine.valueEquals(2, eval("--[A]", "A" to 2)))
        assertEquals(false, eval("!!false"))
        assertEquals(false, eval("! !false"))
    }

    @Test
    fun constantsKeepTheirOwnPositionAndNullEqualsTheSharedOne() {
        val tree = DragonEngine().parse("null == null") as IOpExpr
        assertEquals(0, tree.subExprs[0].charIndexAtFormula)
        // In "null == null", the second null starts at index 8. Each parse gives its own constant,
        // and isNull still finds it equal to the shared NULL.
        assertEquals(8, tree.subExprs[1].charIndexAtFormula)
        assertTrue(DragonEngine.isNull(tree.subExprs[1]))
        assertFalse(DragonEngine.isNull(DragonEngine().parse("false")))
        // Any other word is a variable.
        assertTrue(DragonEngine().parse("nothing") is VariantExpr)
    }

    @Test
    fun confirmerSeesReferencesAndVariablesAndCanRefuseThem() {
        val seen = ArrayList<String>()
        val parser = Parser()
        parser.setContextRelativedExprConfirmer(object : IContextRelativedExprConfirmer {
            override fun checkRefExpr(refExpr: RefExpr) {
                seen.add("ref " + refExpr.name)
                // The type code 1 given here to Text is later refused by &&.
                if (refExpr.name == "Text") refExpr.returnDataType = 1
                if (refExpr.name == "Bad") throw ParserException(13, refExpr.charIndexAtFormula)
            }

            override fun checkVariantExpr(variantExpr: VariantExpr) {
                seen.add("var " + variantExpr.name)
                if (variantExpr.name == "bad") throw ParserException(13, variantExpr.charIndexAtFormula)
            }
        })
        parser.parse("[A] + `B` * v - 1")
        // The calls are compared as a set, because references are reported as they are read and
        // variables only after the tree is finished.
        assertEquals(setOf("ref A", "ref B", "var v"), seen.toSet())

        // The refusal keeps the position the confirmer passed in, which is the start of the
        // reference or word.
        assertEquals(4, assertThrows<ParserException> { parser.parse("1 + [Bad]") }.charIndexAtFormula)
        assertEquals(4, assertThrows<ParserException> { parser.parse("1 + bad") }.charIndexAtFormula)
        // A type set by the confirmer is checked like any other.
        val ex = assertThrows<ParserException> { parser.parse("true && [Text]") }
        assertEquals(14, ex.type)
        // Index 8 is the opening bracket of [Text].
        assertEquals(8, ex.charIndexAtFormula)
        // With no confirmer, every reference and variable is accepted.
        parser.setContextRelativedExprConfirmer(null)
        parser.parse("bad + [Bad]")
    }

    @Test
    fun syntaxErrorsCarryTheirTypeAndPosition() {
        // In "1 2", the second operand at 2 gives type 6. In "1)", the stray bracket at 1 gives 8.
        // "true || 'a'" gives 14 at the string at 8, and an empty formula gives 5 at 0.
        val cases = listOf(
            "1 2" to (6 to 2), "1 (2)" to (6 to 2), "(1" to (7 to 0), "1)" to (8 to 1), ")" to (8 to 0),
            "1+" to (5 to 2), "" to (5 to 0), "*1" to (5 to 0), ",1" to (10 to 0), "(1,2)" to (10 to 2),
            "-" to (9 to 0), "1 && 2" to (14 to 0), "true || 'a'" to (14 to 8), "!5" to (14 to 1),
            "'a' ? 1 : 2" to (14 to 0), "true ? 1" to (5 to 6), "1 : 2" to (5 to 3), "? 1 : 2" to (5 to 0),
            "(true ? 1)" to (5 to 7))
        for ((formula, expected) in cases) {
            val ex = assertThrows<ParserException>(formula) { DragonEngine().parse(formula) }
            assertEquals(expected, ex.type to ex.charIndexAtFormula, formula)
        }
    }

    @Test
    fun scannerErrorsComeAsParserExceptionsWithTheirCharacters() {
        // A lone & or = and a second decimal point are invalid sequences of type 3, and keyText
        // holds the characters read, such as "& " with its space.
        val cases = listOf(
            "a#b" to Triple(1, 1, "#"), "'abc" to Triple(2, 0, "'"), "[A" to Triple(2, 0, "["),
            "1 <<2" to Triple(3, 3, "<<"), "1 & 2" to Triple(3, 3, "& "), "1.2.3" to Triple(3, 3, "."),
            "'a\\q'" to Triple(4, 3, "\\q"), "1 ! 2" to Triple(3, 2, "!"), "[A] = 1" to Triple(3, 4, "="))
        for ((formula, expected) in cases) {
            // Scanner faults arrive as ParserException, carrying the scanner's type, index and
            // characters.
            val ex = assertThrows<ParserException>(formula) { Parser().parse(formula) }
            assertEquals(expected, Triple(ex.type, ex.charIndexAtFormula, ex.keyText), formula)
        }
        // A parser that failed starts clean on the next formula.
        val parser = Parser()
        assertThrows<ParserException> { parser.parse("'abc") }
        // The failed parse leaves nothing behind, so 1+2 gives 3.
        assertEquals(3, parser.parse("1+2").execute(MapContext(emptyMap())).toString().toInt())
    }
}
