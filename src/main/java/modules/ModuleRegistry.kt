/*
 * Holds module instances in a concurrent map keyed by their Kotlin class. Registering a class
 * again replaces its entry.
 */
package modules

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object ModuleRegistry {
    val modules: MutableMap<KClass<*>, Any> = ConcurrentHashMap()

    fun register(type: KClass<*>, module: Any) {
        modules[type] = module
    }
}

class ModuleNotFoundException(message: String) : RuntimeException(message)
