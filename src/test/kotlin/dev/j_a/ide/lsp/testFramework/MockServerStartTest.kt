/*
 * Starts the mock language server through its descriptor and checks that the started configuration
 * and the mock setup share one server proxy. It then shuts the server down through that proxy and
 * compares what the recorder fixture logged.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.testFramework.client.fixtures.messageRecorder
import dev.j_a.ide.lsp.testFramework.client.fixtures.mockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.waitForMockServer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MockServerStartTest : LanguageServerProjectTest() {
    private val descriptor = projectFixture.mockServerDescriptor()
    private val recorder = descriptor.messageRecorder()

    @Test
    fun `the mock server starts over pipes and its messages are recorded`() {
        val configuration = descriptor.waitForLanguageServerStart()
        val setup = descriptor.waitForMockServer(testScope)

        assertSame(setup.server, configuration.server)
        // get() blocks until the shutdown response arrives, so the mock is expected to have set
        // isShutdown by the next check.
        setup.server.shutdown().get()
        assertTrue(setup.mockServer.isShutdown)
        assertEquals(listOf(configuration), LanguageServerManager.getInstance(project).findServerConfigurations("mock-language-server"))

        val recorder = recorder.get()
        assertEquals(listOf("initialize", "shutdown"), recorder.requests.map { it.method })
        // Equal id lists pair every request with one response, in the same order.
        assertEquals(recorder.requests.map { it.id }, recorder.responses.map { it.id })
        assertEquals(listOf("initialized"), recorder.notifications.map { it.method })
    }
}
