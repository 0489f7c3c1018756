package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import kotlin.time.Duration

/**
 * Sets up a test condition that waits for the termination of the language server associated with
 * this descriptor. The [block] is called afterwards and the condition is awaited with the given
 * [timeout].
 */
fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) = get().waitForLanguageServerTermination(scope, timeout, block)

/**
 * Sets up a test condition that waits for the termination of the language server associated with
 * this descriptor. The [block] is called afterwards and the condition is awaited with the given
 * [timeout].
 */
fun LanguageServerDescriptor<*>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit,
) {
    // The id is read once so the listener filters events for this descriptor's server only.
    val id = serverSupport.id
    // The listener is subscribed before block runs, so a termination caused by block is never
    // missed.
    val testCondition =
        condition(timeout) { onFinished ->
            project.messageBus
                .connect(scope)
                .subscribe(
                    LanguageServerManagerListener.TOPIC,
                    TerminationListener(id, onFinished),
                )
        }

    // Anything block throws propagates before the wait starts, so await is skipped in that case.
    block()

    // Suspends until the listener reports termination or the timeout elapses.
    testCondition.await()
}
