// Stand-in for the IntelliJ Platform: a plain project with its services and message bus.
package com.intellij.openapi.project

import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.messages.MessageBus

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Services are created once, on first use, with a `(Project, CoroutineScope)`, `(Project)` or
 * no-arg constructor; their scopes end when the project is disposed.
 */
class Project internal constructor(basePath: Path) {
    val name: String = basePath.fileName.toString()
    val basePath: String = basePath.toString()
    val messageBus = MessageBus()

    @Volatile
    var isDisposed = false
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val services = HashMap<Class<*>, Any>()

    /**
     * Any class with a fitting constructor becomes a service here; IntelliJ only creates declared
     * services.
     */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) {
            val constructors = serviceClass.constructors
            constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java, CoroutineScope::class.java)) }
                ?.newInstance(this, scope.childScope(serviceClass.name))
                ?: constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }?.newInstance(this)
                ?: serviceClass.getConstructor().newInstance()
        })
    }

    internal fun dispose() {
        isDisposed = true
        scope.cancel()
    }

    override fun toString() = "Project($name, $basePath)"
}
