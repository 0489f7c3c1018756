package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Descriptor of a mock server of type [L] that the IDE side reaches as [R]. Each connection is two
 * pipes: the mock side (the mock server and a proxy of the client) and the IDE side (the client and
 * a proxy of [R]), each with its own executor. The connection is shut down when [scope] ends.
 */
abstract class CustomMockServerDescriptor<out R : LanguageServer, L : BaseMockLanguageServer>(
    override val project: Project,
    override val serverSupport: LanguageServerSupport,
    scope: CoroutineScope,
    private val serverInterface: Class<out R>,
    private val createMockServer: () -> L,
) : LanguageServerDescriptor<R> {
    /**
     * Holds only the newest connection. A restart replaces it, and a connection that shuts down
     * clears it only while it is still the newest.
     */
    private val current = AtomicReference<MockServerLauncher<out R>?>()

    init {
        // Shuts down only the newest connection. If the scope has already ended, this runs at
        // once, while current is still empty.
        scope.coroutineContext.job.invokeOnCompletion { current.get()?.shutdown() }
    }

    override fun createLauncher(
        client: LanguageClient,
        messageWrapper: Function<MessageConsumer, MessageConsumer>,
    ): ShutdownAwareLauncher<out R> {
        val mockServer = createMockServer()
        // Two one-way pipes: what one side writes to a sink, the other side reads from that pipe's
        // source.
        val serverToClient = Pipe.open()
        val clientToServer = Pipe.open()
        // clientExecutor runs the mock side and serverExecutor the IDE side.
        val clientExecutor = Executors.newCachedThreadPool()
        val serverExecutor = Executors.newCachedThreadPool()
        val mockSide = Launcher.Builder<LanguageClient>()
            .setLocalService(mockServer)
            .setRemoteInterface(LanguageClient::class.java)
            .setInput(Channels.newInputStream(clientToServer.source()))
            .setOutput(Channels.newOutputStream(serverToClient.sink()))
            .setExecutorService(clientExecutor)
            .create()
        // Only the IDE side wraps its consumers, so recorded directions are the IDE's and no
        // message is traced twice.
        val ideSide = Launcher.Builder<R>()
            .setLocalService(client)
            .setRemoteInterface(serverInterface)
            .setInput(Channels.newInputStream(serverToClient.source()))
            .setOutput(Channels.newOutputStream(clientToServer.sink()))
            .setExecutorService(serverExecutor)
            .wrapMessages(messageWrapper)
            .create()
        // lateinit so the shutdown callback can compare against the launcher that owns it.
        lateinit var launcher: MockServerLauncher<R>
        // A connection that was shut down is never handed to a test again.
        launcher = MockServerLauncher(ideSide, serverToClient, clientToServer, mockServer, mockSide, clientExecutor, serverExecutor) {
            current.compareAndSet(launcher, null)
        }
        mockServer.connection = launcher
        current.set(launcher)
        return launcher
    }

    /**
     * Waits for the server to run, then hands the test the current connection: the mock server, the
     * proxy to it and the proxy to the client.
     */
    fun waitForMockServer(testScope: CoroutineScope): MockServerSetup<R, L> {
        waitForLanguageServerStart(testScope)
        // A connection shut down since the start leaves current empty, so this fails rather than
        // return a dead server.
        val launcher = checkNotNull(current.get()) { "The mock server of ${serverSupport.id} is not connected" }
        @Suppress("UNCHECKED_CAST")
        return MockServerSetup(launcher.localMockServer as L, launcher.remoteProxy, launcher.remoteClient)
    }
}

/** Descriptor of a [BaseMockLanguageServer]. */
class MockServerDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
    CustomMockServerDescriptor<LanguageServer, BaseMockLanguageServer>(
        project, serverSupport, scope, LanguageServer::class.java, ::BaseMockLanguageServer
    )

/** A connected mock server, the proxy through which the IDE side reaches it, and the proxy to the client. */
class MockServerSetup<out R : LanguageServer, out L : BaseMockLanguageServer>(
    val mockServer: L,
    val server: R,
    val client: LanguageClient,
)
