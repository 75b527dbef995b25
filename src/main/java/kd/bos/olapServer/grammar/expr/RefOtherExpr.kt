/*
 * A reference into another target, encoded as target[name] and convertible to a cube call.
 */
package kd.bos.olapServer.grammar.expr

/**
 * 跨表引用表达式
 */
class RefOtherExpr(val target: String, expr: String) : RefExpr(expr, false) {

    override fun encode(): String {
        val sb = StringBuilder()
        sb.append(target).append('[').append(name)
            .append(']')
        return sb.toString()
    }

    fun toFun(): String {
        val sb = StringBuilder()
        sb.append("cube(").append('\'' + target + '\'')
        // With target T and name A the result is cube('T','A'), and an empty name gives cube('T').
        if (name.length > 0) {
            sb.append(',').append('\'' + name + '\'')
        }
        sb.append(')')
        return sb.toString()
    }
}
