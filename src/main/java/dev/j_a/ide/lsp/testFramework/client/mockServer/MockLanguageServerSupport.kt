/*
 * Stands in for a language server support in tests: each fileOpened call is recorded together with
 * the starter it received, and no server is started. waitForFileOpened polls these records every
 * 10 ms until one matches the filter. It then returns the starters of all matching records, or
 * fails once the timeout passes.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupport.LanguageServerStarter
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MockLanguageServerSupport(id: String) : BaseLanguageServerSupport(id, "Mock Server") {
    internal val fileOpenedEvents = CopyOnWriteArrayList<FileOpenedEvent>()

    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter) {
        this.fileOpenedEvents.add(FileOpenedEvent(file, serverStarter))
    }

    /**
     * single() throws when the file was recorded more than once, for example after being opened
     * twice.
     */
    fun waitForFileOpened(file: VirtualFile, timeout: Duration = TestTimeouts.DEFAULT) = waitForFileOpened(timeout) { it == file }.single()

    fun waitForFileOpened(timeout: Duration = TestTimeouts.DEFAULT, filter: (VirtualFile) -> Boolean): Collection<LanguageServerStarter> {
        // Blocks the calling thread while running in the context of the support's pluginScope.
        return runBlocking(this.pluginScope.coroutineContext) {
            // When the timeout passes before any match, withTimeout throws
            // TimeoutCancellationException.
            withTimeout(timeout) {
                // poll the recorded events until at least one matches the filter
                var matching = fileOpenedEvents.filter { filter(it.file) }
                // Events recorded before this call also count, since the list is never cleared.
                while (matching.isEmpty()) {
                    delay(10.milliseconds)
                    matching = fileOpenedEvents.filter { filter(it.file) }
                }
                matching.map { it.serverStarter }
            }
        }
    }
}
