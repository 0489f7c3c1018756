package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import java.util.function.Function

import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Describes one language server of a project.
 */
interface LanguageServerDescriptor<out T : LanguageServer> {
    val project: Project
    val serverSupport: LanguageServerSupport

    /**
     * Creates the launcher that connects [client] to the server; [messageWrapper] wraps the message
     * consumers of both directions.
     */
    fun createLauncher(client: LanguageClient, messageWrapper: Function<MessageConsumer, MessageConsumer>): ShutdownAwareLauncher<out T>
}
