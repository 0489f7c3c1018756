package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * A mock language server: it answers `initialize`, remembers `shutdown` and closes its connection on
 * `exit`. Subclasses answer more.
 */
open class BaseMockLanguageServer : LanguageServer {
    @Volatile
    var isShutdown = false
        private set

    /**
     * Set by the descriptor once the launcher is built; an exit before then closes nothing.
     */
    @Volatile
    internal var connection: ShutdownAwareLauncher<*>? = null

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> =
        CompletableFuture.completedFuture(InitializeResult(ServerCapabilities()))

    override fun shutdown(): CompletableFuture<Any> {
        // Only records the call; the connection stays open until exit.
        isShutdown = true
        return CompletableFuture.completedFuture(null)
    }

    /**
     * Closes the connection from another thread: this one belongs to the executor that closing the
     * connection waits for.
     */
    override fun exit() {
        val connection = connection ?: return
        // Daemon, so a thread stuck in shutdown does not keep the JVM alive.
        thread(isDaemon = true, name = "Mock server exit") { connection.shutdown() }
    }

    override fun getTextDocumentService(): TextDocumentService? = null

    override fun getWorkspaceService(): WorkspaceService? = null
}
