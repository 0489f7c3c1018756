/*
 * Drives the server lifecycle with three mock descriptors: the default mock, one whose initialize
 * fails and one that exits as soon as it is initialized. Tests nest the wait helpers around the
 * action that triggers an event and then check which configurations the manager still has
 * registered.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerCrash
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerRestart
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStartFailure
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTermination
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTooManyRestarts
import dev.j_a.ide.lsp.testFramework.client.fixtures.mockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.waitForMockServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor

import java.util.concurrent.CompletableFuture

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * initialize always fails with an InvalidRequest error whose message, "initialize refused", is
 * what the start-failure test compares.
 */
class RefusingMockServer : BaseMockLanguageServer() {
    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> =
        CompletableFuture.failedFuture(ResponseErrorException(ResponseError(ResponseErrorCode.InvalidRequest, "initialize refused", null)))
}

class RefusingDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
    CustomMockServerDescriptor<LanguageServer, RefusingMockServer>(project, serverSupport, scope, LanguageServer::class.java, ::RefusingMockServer)

/**
 * Sends exit right after the initialized notification and never receives a shutdown, so every
 * start of this server ends the way a crash does.
 */
class ExitingMockServer : BaseMockLanguageServer() {
    override fun initialized(params: InitializedParams) = exit()
}

class ExitingDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
    CustomMockServerDescriptor<LanguageServer, ExitingMockServer>(project, serverSupport, scope, LanguageServer::class.java, ::ExitingMockServer)

class ServerLifecycleTest : LanguageServerProjectTest() {
    private val descriptor = projectFixture.mockServerDescriptor()
    /**
     * Registered under its own class and id; "exiting" is the id that the too-many-restarts test
     * looks up afterwards.
     */
    private val refusing = projectFixture.mockServerDescriptor(RefusingDescriptor::class.java, "refusing")
    private val exiting = projectFixture.mockServerDescriptor(ExitingDescriptor::class.java, "exiting")

    private val manager get() = LanguageServerManager.getInstance(project)

    @Test
    fun `a failed initialize is a start failure, and a later start tries again`() {
        assertEquals("initialize refused", refusing.waitForLanguageServerStartFailure(testScope)?.message)
        // Getting the same failure a second time shows that a failed start does not stop later
        // attempts.
        assertEquals("initialize refused", refusing.waitForLanguageServerStartFailure(testScope)?.message)
    }

    @Test
    fun `an exit without shutdown is a crash, and the restart hands a new mock server`() {
        val first = descriptor.waitForMockServer(testScope)
        // The crash wait runs inside the restart wait, and the exit without a shutdown runs inside
        // the crash wait, so both waits enclose the exit.
        descriptor.waitForLanguageServerRestart(testScope) {
            descriptor.waitForLanguageServerCrash(testScope) { first.server.exit() }
        }
        // The restart is expected to build a new mock server instance.
        assertNotSame(first.mockServer, descriptor.waitForMockServer(testScope).mockServer)
    }

    @Test
    fun `a crash after the third restart is too many restarts, and the server stays down`() {
        exiting.waitForLanguageServerTooManyRestarts(testScope) { manager.ensureServerStarted(exiting.get()) }
        // After too many restarts, no configuration stays registered.
        assertEquals(emptyList<Any>(), manager.findServerConfigurations("exiting"))
    }

    @Test
    fun `stopping the servers shuts them down and terminates them without a crash`() {
        val setup = descriptor.waitForMockServer(testScope)
        // assertTimeout expects the one-second crash wait to time out: a regular stop must
        // terminate the server without reporting a crash.
        assertTimeout {
            descriptor.waitForLanguageServerCrash(testScope, 1.seconds) {
                descriptor.waitForLanguageServerTermination(testScope) {
                    runBlocking { manager.stopServers(descriptor.get().serverSupport) }
                }
            }
        }
        // The stop is expected to send shutdown first, so the mock is marked as shut down.
        assertTrue(setup.mockServer.isShutdown)
        assertEquals(emptyList<Any>(), manager.findServerConfigurations("mock-language-server"))
    }
}
