package dev.j_a.ide.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener.MessageDirection
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp4j.RunSafely.runSafely
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.logging.Logger

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Starts, watches and stops the language servers of a project, in its own scope, and publishes
 * their life on [LanguageServerManagerListener.TOPIC] and their messages on
 * [LanguageServerMessageListener.TOPIC].
 */
class LanguageServerManager(private val project: Project, private val scope: CoroutineScope) {
    private val connections = ConcurrentHashMap<LanguageServerDescriptor<*>, Connection>()
    private val crashes = ConcurrentHashMap<LanguageServerDescriptor<*>, Int>()
    private val publisher get() = project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
    private val client = LoggingLanguageClient()

    init {
        project.messageBus.connect(scope).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                for (support in DefaultLanguageServerSupportRegistry.getInstance().supports) {
                    support.fileOpened(project, file, ::ensureServerStarted)
                }
            }
        })
    }

    /**
     * Starts the server of [descriptor], off the caller's thread; nothing happens when it is
     * already starting or running.
     */
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) = start(descriptor, null)

    fun findServerConfigurations(id: String): List<LanguageServerConfiguration<*>> =
        connections.values.filter { it.descriptor.serverSupport.id == id }.mapNotNull { it.configuration }

    /**
     * Stops the servers of [serverSupport]: `shutdown` with a bounded wait, `exit`, then the
     * connection is released.
     */
    suspend fun stopServers(serverSupport: LanguageServerSupport) {
        for (connection in connections.values.filter { it.descriptor.serverSupport.id == serverSupport.id }) {
            connection.stopped = true
            connections.remove(connection.descriptor, connection)
            connection.configuration?.server?.let { server ->
                runSafely { withTimeout(SHUTDOWN_TIMEOUT) { server.shutdown().await() } }
                runSafely { server.exit() }
            }
            connection.release()
            publisher.serverTerminated(connection.descriptor)
        }
    }

    /** Starts a server, or restarts it in place of the [crashed] connection. */
    private fun start(descriptor: LanguageServerDescriptor<*>, crashed: Connection?) {
        val connection = Connection(descriptor)
        val added = if (crashed == null) connections.putIfAbsent(descriptor, connection) == null
        else connections.replace(descriptor, crashed, connection)
        if (added) scope.launch { run(connection, crashed != null) }
    }

    private suspend fun run(connection: Connection, restart: Boolean) {
        val descriptor = connection.descriptor
        val listening = try {
            connect(connection, descriptor)
        } catch (e: Exception) {
            connection.release()
            connections.remove(descriptor, connection)
            publisher.serverStartFailed(descriptor, e)
            return
        }
        val configuration = connection.configuration!!
        publisher.serverStarted(configuration)
        if (restart) publisher.serverRestarted(configuration)

        // The connection ends when its listening future completes, fails or is cancelled.
        runCatching { runInterruptible(Dispatchers.IO) { listening.get() } }
        currentCoroutineContext().ensureActive()
        if (connection.stopped) return

        connection.configuration = null
        connection.release()
        publisher.serverCrashed(descriptor)
        if (crashes.merge(descriptor, 1, Int::plus)!! > MAX_RESTARTS) {
            connections.remove(descriptor, connection)
            publisher.serverTooManyRestarts(descriptor)
        } else {
            start(descriptor, connection)
        }
    }

    private suspend fun <T : LanguageServer> connect(connection: Connection, descriptor: LanguageServerDescriptor<T>): Future<Void> {
        val launcher = descriptor.createLauncher(client) { traced(descriptor, it) }
        connection.launcher = launcher
        val listening = launcher.startListening()
        val server = launcher.remoteProxy
        val result = server.initialize(InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            @Suppress("DEPRECATION")
            rootUri = Path.of(project.basePath).toUri().toString()
            capabilities = ClientCapabilities()
        }).await()
        server.initialized(InitializedParams())
        connection.configuration = LanguageServerConfiguration(descriptor, server, result.capabilities)
        return listening
    }

    /** Publishes every message that [consumer] takes; LSP4J hands incoming messages to a [RemoteEndpoint]. */
    private fun traced(descriptor: LanguageServerDescriptor<*>, consumer: MessageConsumer): MessageConsumer {
        val direction = if (consumer is RemoteEndpoint) MessageDirection.TO_CLIENT else MessageDirection.TO_SERVER
        val listener = project.messageBus.syncPublisher(LanguageServerMessageListener.TOPIC)
        return MessageConsumer { message ->
            when (message) {
                is RequestMessage -> listener.request(descriptor, message, direction)
                is ResponseMessage -> listener.response(descriptor, message, direction)
                is NotificationMessage -> listener.notification(descriptor, message, direction)
            }
            consumer.consume(message)
        }
    }

    private class Connection(val descriptor: LanguageServerDescriptor<*>) {
        @Volatile
        var launcher: ShutdownAwareLauncher<*>? = null

        @Volatile
        var configuration: LanguageServerConfiguration<*>? = null

        @Volatile
        var stopped = false

        fun release() {
            launcher?.let { runSafely { it.shutdown() } }
        }
    }

    /** The client side of every connection: what a server shows or logs goes to the log. */
    private class LoggingLanguageClient : LanguageClient {
        override fun telemetryEvent(`object`: Any?) = LOG.fine { "Telemetry: $`object`" }

        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = LOG.fine { "Diagnostics: $diagnostics" }

        override fun showMessage(messageParams: MessageParams) = LOG.info(messageParams.message)

        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)

        override fun logMessage(message: MessageParams) = LOG.info(message.message)
    }

    companion object {
        private const val MAX_RESTARTS = 3
        private val SHUTDOWN_TIMEOUT = 5.seconds
        private val LOG = Logger.getLogger(LanguageServerManager::class.java.name)

        fun getInstance(project: Project) = project.service<LanguageServerManager>()
    }
}
