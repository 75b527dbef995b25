/*
 * Exception that keeps the offending character or characters, turned into a String by every
 * constructor, plus a settable idx that starts at 0.
 */
package kd.bos.olapServer.grammar.exception

class ScanCharException : AbstractDragonException {
    val char: String
    var idx: Int = 0

    constructor(chr: Char, type: Int) : this(chr.toString(), type)

    constructor(charArray: CharArray, type: Int) : this(String(charArray), type)

    constructor(char: String, type: Int) : super(type) {
        this.char = char
    }
}
