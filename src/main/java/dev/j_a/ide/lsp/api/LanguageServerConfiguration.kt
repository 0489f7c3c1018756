package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One running server: its descriptor, the proxy to it and its capabilities.
 */
class LanguageServerConfiguration<T : LanguageServer>(
    val descriptor: LanguageServerDescriptor<T>,
    val server: T,
    val capabilities: ServerCapabilities,
)
