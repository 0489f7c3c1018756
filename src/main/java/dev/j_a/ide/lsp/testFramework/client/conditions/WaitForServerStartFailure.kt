/*
 * Requests a start of the descriptor's language server and waits for a start failure. It returns
 * the nullable Throwable that the ServerStartFailureListener completes the timed condition with.
 * The fixture overload delegates to the descriptor overload.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import kotlin.time.Duration

public fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): Throwable? = get().waitForLanguageServerStartFailure(
    scope,
    timeout
)

public fun LanguageServerDescriptor<*>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): Throwable? {
    val id = serverSupport.id
    val future = conditionWithResult<Throwable?>(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC, ServerStartFailureListener(id, it)
        )
    }

    // The start is requested only after subscribing. Unlike the start helper, no existing
    // configuration is checked first.
    LanguageServerManager.getInstance(project)
        .ensureServerStarted(this)

    return future.await()
}
