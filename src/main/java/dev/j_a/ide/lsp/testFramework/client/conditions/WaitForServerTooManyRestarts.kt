package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import kotlin.time.Duration

/**
 * Calls the [block] function and waits until the associated server support reports too many
 * restarts. The listener is registered in the context of the given [scope] and the wait is
 * performed with the provided [timeout].
 */
fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) = get().waitForLanguageServerTooManyRestarts(scope, timeout, block)

/**
 * Calls the [block] function and waits until the associated server support reports too many
 * restarts. The listener is registered in the context of the given [scope] and the wait is
 * performed with the provided [timeout].
 */
fun LanguageServerDescriptor<*>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    // The id is read once so the listener only reacts to restart reports for this descriptor's
    // server.
    val id = serverSupport.id
    // Subscribing before block runs keeps a report triggered by block from arriving unobserved.
    val testCondition =
        condition(timeout) { onFinished ->
            project.messageBus
                .connect(scope)
                .subscribe(
                    LanguageServerManagerListener.TOPIC,
                    TooManyRestartsListener(id, onFinished),
                )
        }

    // An exception from block skips the wait entirely and reaches the caller.
    block()

    // Waits for the too-many-restarts report, bounded by the given timeout.
    testCondition.await()
}
