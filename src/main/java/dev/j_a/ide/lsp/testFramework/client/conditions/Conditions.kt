package dev.j_a.ide.lsp.testFramework.client.conditions

import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult

import kotlin.time.Duration

/** Runs [subscribe] with the callback that ends the returned wait. */
fun condition(timeout: Duration, subscribe: (onFinished: () -> Unit) -> Unit): TestWaitFor =
    TestWaitFor.create(timeout).also { wait -> subscribe { wait.proceed() } }

/** Runs [subscribe] with the callback that gives the returned wait its result. */
fun <T> conditionWithResult(timeout: Duration, subscribe: (onResult: (T) -> Unit) -> Unit): TestWaitForResult<T> =
    TestWaitForResult.create<T>(timeout).also { wait -> subscribe { wait.proceed(it) } }
