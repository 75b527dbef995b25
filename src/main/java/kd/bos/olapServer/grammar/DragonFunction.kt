package kd.bos.olapServer.grammar

/**
 * 调用方注册的函数定义
 *
 * @param name           函数名，查找时忽略大小写
 * @param paramDataTypes 各参数的数据类型，解析时检查
 * @param returnDataType 返回的数据类型
 * @param body           由参数值计算结果
 */
class DragonFunction(
        val name: String,
        val paramDataTypes: IntArray,
        val returnDataType: Int,
        private val body: (Array<Any?>) -> Any?) {

    /**
     * args holds one evaluated value per parameter, in order; their count was checked at parse
     * time.
     */
    fun execute(args: Array<Any?>): Any? {
        return body(args)
    }
}
