/*
 * Factory helpers that format a message and wrap it in an ExecuteException with a fixed type code
 * for each kind of failure.
 */
package kd.bos.olapServer.grammar.exception

import kd.bos.olapServer.grammar.common.Res

/**
 * 执行异常
 */
class ExecuteException constructor(type: Int, message: String?) : AbstractDragonException(type, message) {

    companion object {

        private const val serialVersionUID = 7646491022302239752L

        @JvmStatic
        fun unexpectedParamValue(key: String, vararg args: Any): ExecuteException {
            // The key itself is the format pattern, filled with args using the current resource
            // bundle's locale.
            val mes = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(19, mes)
        }

        /**
         * Throws ex unchanged, so a call to it never returns normally.
         */
        fun <T : Exception> throwEx(ex: T) {
            throw ex
        }

        @JvmStatic
        fun dataTypeError(key: String, vararg args: Any): ExecuteException {
            val mes = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(16, mes)
        }

        @JvmStatic
        fun returnDataOutScope(key: String, vararg args: Any): ExecuteException {
            val mes = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(20, mes)
        }

        @JvmStatic
        fun paramCountError(key: String, vararg args: Any): ExecuteException {
            val mes = String.format(Res.currentBundle.locale, key, *args)
            // Type 15 is also the code that AbstractOpExpr gives ParserException for an unmatched
            // parameter count.
            return ExecuteException(15, mes)
        }

    }
}
