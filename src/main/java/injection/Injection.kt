package injection

import java.util.Collections
import java.util.WeakHashMap
import modules.ModuleNotFoundException

interface ModuleComponent<M>

/**
 * Weak keys let a component be collected without detaching. The map is synchronized because
 * components may attach from any thread.
 */
private val attachedModules: MutableMap<ModuleComponent<*>, Any?> = Collections.synchronizedMap(WeakHashMap())

fun <M> ModuleComponent<M>.attachModule(module: M) {
    /**
     * Attaching again replaces the earlier module for this component.
     */
    attachedModules[this] = module
}

// Resolved on first use: the delegating properties are declared before the init block that attaches the module
fun <M, T> ModuleComponent<M>.required(initializer: M.() -> T): Lazy<T> = lazy {
    @Suppress("UNCHECKED_CAST")
    val module = attachedModules[this] as M?
        ?: throw ModuleNotFoundException("No module attached to ${javaClass.simpleName}")
    module.initializer()
}
