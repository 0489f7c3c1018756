/*
 * Every callback is empty by default, so a listener overrides only the events it needs; on a
 * restart the manager fires serverRestarted right after serverStarted for the same configuration,
 * and each serverCrashed is followed either by a new start attempt or by serverTooManyRestarts.
 */
package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * The life of the language servers of a project.
 */
interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, error: Throwable?) {}

    fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverTooManyRestarts(descriptor: LanguageServerDescriptor<*>) {}

    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        val TOPIC = Topic(LanguageServerManagerListener::class.java)
    }
}
