/*
 * Token from Scanner holding its kept text, its TokenType and its start index in the formula;
 * toString yields the text.
 */
package kd.bos.olapServer.grammar

class Token(val text: String, val type: TokenType, val chrIdxAtFormula: Int) {

    override fun toString(): String {
        return text
    }

    enum class TokenType {
        BLANK, PLUS, MINUS, MULTIPLY, DIVIDE, MOD, EQUAL, RELOP, LBRACKET, RBRACKET, COMMA, STRING, NUMBER, REFERENCE, REFERENCEPLUS, IIF, IIF2, LOGIC, WORD
    }
}
