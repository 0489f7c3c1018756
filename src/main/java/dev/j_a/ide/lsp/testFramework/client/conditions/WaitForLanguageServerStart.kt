/*
 * Waits for a descriptor's language server to start and returns its configuration. The fixture
 * overloads delegate to the descriptor overloads. The descriptor overload without a block supplies
 * one that calls ensureServerStarted. The core overload returns early if exactly one configuration
 * already exists for the server id. Otherwise it subscribes a ServerStartListener on the project
 * message bus, connected in the given scope and wrapped in a timed condition, then runs the block
 * and awaits the listener's result.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.services.LanguageServer

import kotlin.time.Duration

public fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<T>>.waitForLanguageServerTypeStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): LanguageServerConfiguration<out T> = get().waitForLanguageServerStart(
    scope,
    timeout
)

/**
 * Same as the typed variant, but with the result widened to LanguageServer.
 */
public fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<T>>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): LanguageServerConfiguration<out LanguageServer> = waitForLanguageServerTypeStart(
    scope,
    timeout
)

public fun <T : LanguageServer> LanguageServerDescriptor<T>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): LanguageServerConfiguration<T> = waitForLanguageServerStart(
    scope,
    timeout
) {
    // this@waitForLanguageServerStart is the receiving descriptor, not the lambda.
    LanguageServerManager.getInstance(project)
        .ensureServerStarted(this@waitForLanguageServerStart)
}

public fun <T : LanguageServer> LanguageServerDescriptor<T>.waitForLanguageServerStart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
): LanguageServerConfiguration<T> {
    val id = serverSupport.id
    // singleOrNull: zero or several existing configurations both fall through to waiting for a
    // start event.
    LanguageServerManager.getInstance(project)
        .findServerConfigurations(id)
        .singleOrNull()
        ?.let {
            @Suppress("UNCHECKED_CAST")
            return it as LanguageServerConfiguration<T>
        }

    // The listener is subscribed before block runs, so a start that the block triggers cannot be
    // missed.
    val future = conditionWithResult<LanguageServerConfiguration<T>>(timeout) {
        project.messageBus.connect(scope).subscribe(
            LanguageServerManagerListener.TOPIC, ServerStartListener(
                this@waitForLanguageServerStart,
                id,
                it
            )
        )
    }
    block()

    return future.await()
}
