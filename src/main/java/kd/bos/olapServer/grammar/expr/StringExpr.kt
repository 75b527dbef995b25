package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 字符串表达式
 */
class StringExpr : AbstractExpr {
    private var _content: String

    constructor(content: String, isContainMarks: Boolean) : super() {
        _content = if (isContainMarks) {
            // Drops the first and last character, expected to be quotes, so content needs at least
            // two characters.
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
        // Inner quotes are not escaped, so content holding a double quote will not reproduce the
        // source.
        sb.append('"').append(_content)
            .append('"')
        return sb.toString()
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any {
        return _content
    }
}
