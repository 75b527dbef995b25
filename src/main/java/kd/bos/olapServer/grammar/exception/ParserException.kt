package kd.bos.olapServer.grammar.exception

/**
 * 语法解析异常
 */
class ParserException : AbstractDragonException {
    /**
     * Zero-based index in the formula where the fault stands.
     */
    val charIndexAtFormula: Int

    /**
     * The scanner's offending characters, filled into the message template; null for syntax
     * errors found by the parser itself.
     */
    val keyText: String?

    constructor(type: Int, charIndexAtFormula: Int) : super(type) {
        // Syntax errors found by the parser have no characters to fill into the message.
        this.charIndexAtFormula = charIndexAtFormula
        this.keyText = null
    }

    /**
     * Wraps a scanner error, keeping its type, position and characters.
     */
    constructor(ex: ScanCharException) : super(ex.type) {
        // The scanner's index is already a position in the formula: "1 <<2" reports 3.
        this.charIndexAtFormula = ex.idx
        this.keyText = ex.char
        // Keeps the scanner's exception reachable as the cause.
        initCause(ex)
    }
}
