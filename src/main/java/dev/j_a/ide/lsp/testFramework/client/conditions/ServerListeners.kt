/*
 * Each class overrides one manager callback and hands the event to a callback given at
 * construction, such as the one that condition or conditionWithResult passes to subscribe;
 * matching is by support id, so every descriptor sharing that id triggers it, and a restart after
 * a crash triggers both the start and the restart listener.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

import org.eclipse.lsp4j.services.LanguageServer

/*
 * Manager listeners that answer only to events of servers whose support has the given id.
 */

private fun LanguageServerDescriptor<*>.hasId(id: String) = serverSupport.id == id

/**
 * descriptor is not kept; it only lets the caller fix T for the cast below.
 */
class ServerStartListener<T : LanguageServer>(
    @Suppress("UNUSED_PARAMETER") descriptor: LanguageServerDescriptor<T>,
    private val id: String,
    private val onResult: (LanguageServerConfiguration<T>) -> Unit,
) : LanguageServerManagerListener {
    override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
        // Unchecked: any configuration with the matching id is handed on as
        // LanguageServerConfiguration<T>.
        @Suppress("UNCHECKED_CAST")
        if (configuration.descriptor.hasId(id)) onResult(configuration as LanguageServerConfiguration<T>)
    }
}

class ServerStartFailureListener(private val id: String, private val onResult: (Throwable?) -> Unit) : LanguageServerManagerListener {
    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, error: Throwable?) {
        if (descriptor.hasId(id)) onResult(error)
    }
}

class ServerCrashListener(private val id: String, private val onFinished: () -> Unit) : LanguageServerManagerListener {
    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {
        if (descriptor.hasId(id)) onFinished()
    }
}

class ServerRestartListener(private val id: String, private val onFinished: () -> Unit) : LanguageServerManagerListener {
    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) {
        if (configuration.descriptor.hasId(id)) onFinished()
    }
}

class TerminationListener(private val id: String, private val onFinished: () -> Unit) : LanguageServerManagerListener {
    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {
        if (descriptor.hasId(id)) onFinished()
    }
}

/**
 * The manager counts crashes per descriptor and publishes this when the count passes MAX_RESTARTS:
 * with 3, crashes one to three lead to a restart and the fourth ends here.
 */
class TooManyRestartsListener(private val id: String, private val onFinished: () -> Unit) : LanguageServerManagerListener {
    override fun serverTooManyRestarts(descriptor: LanguageServerDescriptor<*>) {
        if (descriptor.hasId(id)) onFinished()
    }
}
