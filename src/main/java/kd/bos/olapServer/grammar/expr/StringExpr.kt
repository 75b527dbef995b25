/*
 * A string literal node. The constructor stores the text, optionally without its surrounding
 * delimiters, execute returns it unchanged, and encode writes it back as a double-quoted literal.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 字符串表达式
 */
class StringExpr : AbstractExpr {
    private var _content: String

    constructor(content: String, isContainMarks: Boolean) : super() {
        // The first and last characters are removed as delimiters without being checked, and
        // content shorter than two characters makes substring throw.
        _content = if (isContainMarks) {
            content.substring(1, content.length - 1)
        } else {
            content
        }
    }

    override val priority: Int
        get() = 99

    override val returnDataType: Int
        get() = 1

    override fun encode(): String {
        val sb = StringBuilder()
        // Backslashes and double quotes are escaped, so the text scans back to the same content.
        sb.append('"').append(_content.replace("\\", "\\\\").replace("\"", "\\\""))
            .append('"')
        return sb.toString()
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any {
        return _content
    }
}
