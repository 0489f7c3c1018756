/*
 * Waits until a descriptor's language server crashes. It subscribes a ServerCrashListener for the
 * server id on the project message bus in the given scope and runs block. It then awaits the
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

public fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerCrash(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    get().waitForLanguageServerCrash(
        scope,
        timeout,
        block
    )
}

public fun LanguageServerDescriptor<*>.waitForLanguageServerCrash(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id
    val crashFuture = condition(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC, ServerCrashListener(id, it)
        )
    }
    // block runs only after the listener is subscribed, so a crash it provokes is observed.
    block()

    crashFuture.await()
}
