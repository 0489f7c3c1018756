/*
 * Checks the descriptor fixtures and the message recorder: descriptor types with a two-argument or
 * one-argument constructor are built and their support registered, a type without a callable
 * constructor fails with a fixed message, a custom mock descriptor hands back its own server along
 * with the params the manager sent, and the recorder waits only for later messages and pairs
 * responses with their requests.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project
import com.intellij.testFramework.junit5.fixture.testFixture

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.fixtures.languageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.messageRecorder
import dev.j_a.ide.lsp.testFramework.client.fixtures.mockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.waitForMockServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.function.Function

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Descriptors that no test starts. */
abstract class UnstartedDescriptor : LanguageServerDescriptor<LanguageServer> {
    /**
     * Any start throws, so if the manager reached one of these, connect would fail and
     * serverStartFailed would be published; the tests only build them.
     */
    override fun createLauncher(client: LanguageClient, messageWrapper: Function<MessageConsumer, MessageConsumer>) =
        throw UnsupportedOperationException()
}

/**
 * Built through its (Project, LanguageServerSupport) constructor, so serverSupport is the very
 * support given to the fixture.
 */
class SupportDescriptor(override val project: Project, override val serverSupport: LanguageServerSupport) : UnstartedDescriptor()

/**
 * Built through its (Project) constructor; it ignores the support given to the fixture and uses
 * its own.
 */
class ProjectDescriptor(override val project: Project) : UnstartedDescriptor() {
    override val serverSupport = MockLanguageServerSupport("own")
}

/**
 * Its only constructor is private, so the fixture has none to call and fails with the message the
 * first test checks.
 */
class NoConstructorDescriptor private constructor(override val project: Project) : UnstartedDescriptor() {
    override val serverSupport = MockLanguageServerSupport("none")
}

/**
 * Stores the initialize params for the test to inspect and advertises hover, so its capabilities
 * differ from those of BaseMockLanguageServer.
 */
class HoverMockServer : BaseMockLanguageServer() {
    lateinit var params: InitializeParams

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        this.params = params
        return CompletableFuture.completedFuture(InitializeResult(ServerCapabilities().apply { setHoverProvider(true) }))
    }
}

class HoverDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
    CustomMockServerDescriptor<LanguageServer, HoverMockServer>(project, serverSupport, scope, LanguageServer::class.java, ::HoverMockServer)

class DescriptorFixtureTest : LanguageServerProjectTest() {
    private val support = MockLanguageServerSupport("two")
    private val twoArguments = projectFixture.languageServerDescriptor(support, SupportDescriptor::class.java)
    private val oneArgument = projectFixture.languageServerDescriptor(MockLanguageServerSupport("one"), ProjectDescriptor::class.java)
    private val hover = projectFixture.mockServerDescriptor(HoverDescriptor::class.java, "hover")
    private val mock = projectFixture.mockServerDescriptor()
    private val recorder = mock.messageRecorder()

    @Test
    fun `languageServerDescriptor takes the constructor the type has and registers the support`() {
        assertSame(support, twoArguments.get().serverSupport)
        assertSame(project, oneArgument.get().project)
        assertTrue(support in DefaultLanguageServerSupportRegistry.getInstance().supports)
        // register set pluginScope to the scope it was given, and that scope is still alive while
        // the test runs.
        assertTrue(support.pluginScope.isActive)

        // Built over a hand-made project fixture and initialized only by the next line, so its
        // failure is thrown inside the test; runBlocking waits on the returned Deferred.
        val none = testFixture { initialized(project) }.languageServerDescriptor(support, NoConstructorDescriptor::class.java)
        val error = assertThrows<IllegalStateException> { runBlocking { none.init(testScope, "none").await() } }
        assertEquals(
            "Unable to create new instance of NoConstructorDescriptor. Supported constructors are " +
                "NoConstructorDescriptor(Project, LanguageServerSupport, CoroutineScope)",
            error.message,
        )
    }

    @Test
    fun `a custom mock descriptor hands its own mock server`() {
        val mockServer = hover.waitForMockServer(testScope).mockServer
        assertTrue(hover.waitForLanguageServerStart().capabilities.hoverProvider.left)
        // connect in the manager sends the project base path as a URI and the pid of this same
        // process.
        assertEquals(Path.of(project.basePath).toUri().toString(), @Suppress("DEPRECATION") mockServer.params.rootUri)
        assertEquals(ProcessHandle.current().pid().toInt(), mockServer.params.processId)
    }

    @Test
    fun `the recorder waits for messages that arrive after the wait`() {
        val setup = mock.waitForMockServer(testScope)
        val recorder = recorder.get()
        // initialize went out while the server started, and a wait sees only messages that arrive
        // after it, so this wait runs out after 200 ms.
        assertTimeout { recorder.waitForRequest("initialize", 200.milliseconds).await() }

        val shutdown = ServerRequest<Any>("shutdown")
        // Created before shutdown is sent so that it sees the response; it matches by the method
        // of the request that the response answers.
        val response = recorder.waitForResponse(condition = RequestMethodMatcher(shutdown))
        // get blocks until the mock server answers shutdown; exit is never sent, so the connection
        // stays open for the notification below.
        recorder.waitForRequest(request = shutdown) { setup.server.shutdown().get() }
        response.await()
        // Sent from the mock side's proxy of the client, so it reaches the recorder as a
        // notification going to the client.
        recorder.waitForNotification(ServerRequest<Unit>("window/logMessage")) {
            setup.client.logMessage(MessageParams(MessageType.Info, "hello"))
        }

        recorder.close()
        assertEquals(emptyList<Any>(), recorder.requests + recorder.responses + recorder.notifications)
    }

    @Test
    fun `the recorder pairs a response with the request it answers, not with one of the same id`() {
        val setup = mock.waitForMockServer(testScope)
        mock.waitForLanguageServerStart()
        val showMessage = ServerRequest<Any>("window/showMessageRequest")
        // The two sides number their requests through separate endpoints, so this request can
        // carry the same id as initialize; the wait must still pick the showMessageRequest
        // response, which LoggingLanguageClient sends at once with a null result.
        val response = recorder.get().waitForResponse(condition = RequestMethodMatcher(showMessage))
        setup.client.showMessageRequest(ShowMessageRequestParams()).get()
        response.await()
    }
}
