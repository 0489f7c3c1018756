package dev.j_a.ide.lsp.testFramework.client.annotations

import com.intellij.testFramework.junit5.TestApplication

import dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScopeExtension

import java.lang.annotation.Inherited

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.extension.ExtendWith

/**
 * Initializes the test's fixtures, inherited ones through [FixedTestFixtureExtension], and its
 * [dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScope] fields; subclasses inherit it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Inherited
@ExtendWith(FixedTestFixtureExtension::class, TestCoroutineScopeExtension::class)
@TestApplication
annotation class LanguageServerTest

/**
 * Waits for every initialization; on a failure the scope is cancelled, its fixtures torn down and
 * the failure rethrown.
 */
internal fun awaitFixtureInitialization(scope: CoroutineScope, initializations: List<Deferred<*>>) = runBlocking<Unit> {
    try {
        // awaitAll fails on the first failed initialization without waiting for the rest;
        // cancelling the scope then stops those.
        initializations.awaitAll()
    } catch (e: Throwable) {
        // Tear down before rethrowing, so fixtures that did initialize are not left behind.
        shutdownFixtures(scope)
        throw e
    }
}

/** Cancels the scope stored by the extension and waits for its fixtures' tear-downs. */
internal suspend fun shutdownFixtures(scope: Any) = (scope as CoroutineScope).coroutineContext.job.cancelAndJoin()
