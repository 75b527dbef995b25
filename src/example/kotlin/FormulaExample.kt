import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr

/**
 * The caller's part: parses the formula of the first argument, takes the values of its references
 * and variables from the name=value pairs after it, and prints the encoded formula and the result.
 */
fun main(args: Array<String>) {
    // A value that reads as a number becomes a number, anything else stays a string.
    val values = args.drop(1).associate {
        // Splits at the first '=' only, so a value may itself contain '='.
        val (name, value) = it.split('=', limit = 2)
        name to (value.toBigDecimalOrNull() ?: value)
    }
    val ctx = object : IExecuteContext {
        override fun getValue(expr: IExpr): Any? {
            // Only references and variables ask the context; any other expression gets null here.
            return when (expr) {
                is IRefExpr -> values[expr.name]
                is IVariantExpr -> values[expr.name]
                else -> null
            }
        }
    }

    val engine = DragonEngine()
    // MAX(a, b): the larger of two numbers
    engine.register(DragonFunction("MAX", intArrayOf(2, 2), 2) { if (DragonEngine.larger(it[0], it[1])) it[0] else it[1] })
    try {
        // Parsing finishes before anything runs, so a formula that fails to parse prints nothing.
        val expr = engine.parse(args[0])
        println(expr.encode())
        println(expr.execute(ctx))
    } catch (e: AbstractDragonException) {
        // The message is filled in the calling thread's language (DragonEngine.currentLocale).
        println("error type ${e.type}: ${DragonEngine.getDragonEngineExceptionMsg(e)}")
    }
}
