/*
 * Waits until a descriptor's language server restarts. It subscribes a ServerRestartListener for
 * the server id on the project message bus in the given scope and runs block. It then awaits the
 * condition, which is bounded by timeout. The fixture overload delegates to the descriptor
 * overload.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import kotlin.time.Duration

public fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    get().waitForLanguageServerRestart(
        scope,
        timeout,
        block
    )
}

public fun LanguageServerDescriptor<*>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id
    val restartFuture = condition(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC, ServerRestartListener(id, it)
        )
    }
    // block runs only after the listener is subscribed, so a restart it provokes is observed.
    block()

    restartFuture.await()
}
