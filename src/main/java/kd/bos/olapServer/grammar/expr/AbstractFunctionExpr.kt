/*
 * Function-call expression used as a prototype. createInstance clones it reflectively through a
 * constructor that takes no arguments or one String, then installs the call's parameters as
 * sub-expressions and type-checks them. Constructor lambdas are cached per class in a shared
 * ConcurrentHashMap and per instance in _ctor. encode writes the call as name followed by
 * comma-separated arguments in parentheses.
 */
package kd.bos.olapServer.grammar.expr

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer.grammar.exception.ParserException

abstract class AbstractFunctionExpr : AbstractOpExpr, IFunctionExpr {

    final override var name: String

    private var _ctor: ((String) -> AbstractFunctionExpr)? = null

    constructor(name: String) : super() {
        this.name = name
    }

    /**
     * 为每次函数调用克隆出独立的实例，并用参数初始化
     *
     * @param params list of parameters
     * @return another instance
     */
    @Throws(ParserException::class)
    fun createInstance(params: Array<IExpr>): AbstractFunctionExpr {
        // Any failure while cloning, including reflective errors from the constructor, is rethrown
        // as RuntimeException. A ParserException from the later parameter check is not wrapped.
        val newInstance: AbstractFunctionExpr = try {
            clone(this.name)
        } catch (e: InstantiationException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e)
        } catch (e: Throwable) {
            throw RuntimeException(e)
        }
        // The subclass's checkSubExprsDataType runs here and may throw ParserException for a wrong
        // parameter count or type.
        newInstance.initInstanceFromSubExprs(params)
        return newInstance
    }

    /**
     * 子类如果创建实例时不是 (name:String) 的形式，需要把映射函数改掉
     */
    protected open fun clone(name: String): AbstractFunctionExpr {
        // The first clone looks the constructor up in the shared per-class cache and stores it on
        // this instance, so later clones skip the map.
        val ctor = _ctor ?: run {
            val c = findConstructor(javaClass)
            _ctor = c
            c
        }

        return ctor(name)
    }

    /**
     * Because a call encodes its own parentheses, a fixed priority of 90 means an enclosing binary
     * operator wraps it only on the left above 90, or on the right at 90 or above.
     */
    override val priority: Int
        get() = 90

    override fun encode(): String {
        return buildString {
            append(name)
            append('(')

            val length = subExprs.size
            for (i in 0 until length) {
                if (i > 0) {
                    append(',')
                }
                append(subExprs[i].encode())
            }
            append(')')
        }
    }

    companion object {

        private val ctorDict: ConcurrentHashMap<Class<*>, (String) -> AbstractFunctionExpr> = ConcurrentHashMap<Class<*>, (String) -> AbstractFunctionExpr>()

        private fun findConstructor(c: Class<*>): (String) -> AbstractFunctionExpr {
            return ctorDict.getOrPut(c) { createConstructor(c) }
        }

        private fun createConstructor(c: Class<*>): (String) -> AbstractFunctionExpr {
            // The first constructor found that is parameterless or takes exactly one String is
            // used, and getConstructors has no guaranteed order.
            for (ct in c.constructors) {
                if (ct.parameterCount == 0) {
                    // With a parameterless constructor the requested name is dropped, so the
                    // clone's name is whatever that constructor sets.
                    return { _ ->
                        ct.newInstance() as AbstractFunctionExpr
                    }
                }
                if (ct.parameterTypes.contentEquals(arrayOf<Class<*>>(String::class.java))) {
                    return { name ->
                        ct.newInstance(name) as AbstractFunctionExpr
                    }
                }
            }

            // A class with neither constructor shape cannot be cloned, and createInstance wraps
            // this error in another RuntimeException.
            throw RuntimeException("not support")
        }
    }
}
