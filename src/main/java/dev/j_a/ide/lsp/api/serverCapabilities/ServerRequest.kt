package dev.j_a.ide.lsp.api.serverCapabilities

/**
 * Names one LSP method, a request with a result of type [T] or a notification.
 */
open class ServerRequest<T>(val method: String)
