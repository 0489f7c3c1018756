/*
 * The manager wraps each message consumer of a connection so that every request, response and
 * notification is published here first and only then passed on to the wrapped consumer.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic

import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/**
 * Every JSON-RPC message of every language server of a project, both ways.
 */
interface LanguageServerMessageListener {
    fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: MessageDirection)

    fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: MessageDirection)

    fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: MessageDirection)

    /**
     * TO_CLIENT marks messages taken by LSP4J's RemoteEndpoint, which receives what the server
     * sends; all others count as TO_SERVER.
     */
    enum class MessageDirection { TO_SERVER, TO_CLIENT }

    companion object {
        val TOPIC = Topic(LanguageServerMessageListener::class.java)
    }
}
