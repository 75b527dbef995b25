/*
 * Supplies localized grammar exception messages from the dragonException resource bundle. The
 * locale can be set per thread and defaults to the JVM's. Bundles are cached per locale, and each
 * message property reads its key again on every access, so the text follows the caller's current
 * locale.
 */
package kd.bos.olapServer.grammar.common

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

object Res {
    /**
     * Thread-local, so setting currentLocale affects only the calling thread.
     */
    private val _currentLocale = ThreadLocal<Locale>()

    var currentLocale: Locale
        get() {
            var locale: Locale? = _currentLocale.get()
            if (locale == null) {
                locale = Locale.getDefault()
            }
            return locale
        }
        set(value) {
            _currentLocale.set(value)
        }

    private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    val currentBundle: ResourceBundle
        get() {
            val locale = currentLocale
            return resourceBundle(locale)
        }

    private fun resourceBundle(locale: Locale): ResourceBundle {
        // Under contention getOrPut may run this loader more than once. A locale without a bundle
        // falls back to the Chinese bundle, which is cached under the requested locale. Other
        // failures are wrapped.
        return _bundles.getOrPut(locale) {
            try {
                ResourceBundle.getBundle("dragonException", locale)
            } catch (e: MissingResourceException) {
                ResourceBundle.getBundle("dragonException", Locale.CHINESE)
            } catch (e: Exception) {
                throw Exception("GetResourceBundle: $e")
            }
        }
    }

    /**
     * getString throws MissingResourceException when the key is absent.
     */
    val commonFunctionException_1: String
        get() = currentBundle.getString("CommonFunctionException_1")

    val commonFunctionException_2: String
        get() = currentBundle.getString("CommonFunctionException_2")

    val commonFunctionException_3: String
        get() = currentBundle.getString("CommonFunctionException_3")

    val constNodeException_1: String
        get() = currentBundle.getString("ConstNodeException_1")

    val constNodeException_2: String
        get() = currentBundle.getString("ConstNodeException_2")

    val scannerException_1: String
        get() = currentBundle.getString("ScannerException_1")

    val scannerException_2: String
        get() = currentBundle.getString("ScannerException_2")

    val scannerException_3: String
        get() = currentBundle.getString("ScannerException_3")

    val scannerException_4: String
        get() = currentBundle.getString("ScannerException_4")

    val scannerException_5: String
        get() = currentBundle.getString("ScannerException_5")
}
