/*
 * Base exception that carries an integer type code and, if no message is given, builds one from
 * it.
 */
package kd.bos.olapServer.grammar.exception

abstract class AbstractDragonException : Exception {
    val type: Int

    constructor(type: Int, message: String?) : super(message) {
        this.type = type
    }

    constructor(type: Int) : this(type, "type: $type")
}
