package dev.j_a.ide.lsp.testFramework.conditions

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.time.Duration

/**
 * A wait for a value: the first value given to [proceed] wins, and [await] blocks at most the
 * timeout, then throws [java.util.concurrent.TimeoutException]. The on-complete action runs once,
 * when the wait proceeds or when it gives up.
 */
class TestWaitForResult<T> private constructor(private val timeout: Duration) {
    private val result = CompletableFuture<T>()
    private val completed = AtomicBoolean()

    @Volatile
    private var onComplete: (() -> Unit)? = null

    fun proceed(value: T) {
        if (result.complete(value)) complete()
    }

    fun withOnComplete(action: () -> Unit): TestWaitForResult<T> {
        onComplete = action
        // An action set after the value arrived runs at once, since proceed found no action to
        // run.
        if (result.isDone) complete()
        return this
    }

    fun await(): T = try {
        result.get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    } finally {
        // Also runs the action when await times out or is interrupted.
        complete()
    }

    private fun complete() {
        val action = onComplete ?: return
        // The flag is set only once an action exists, so a call before withOnComplete does not use
        // up the single run.
        if (completed.compareAndSet(false, true)) action()
    }

    companion object {
        fun <T> create(timeout: Duration) = TestWaitForResult<T>(timeout)
    }
}

/** A [TestWaitForResult] without a value. */
class TestWaitFor private constructor(private val result: TestWaitForResult<Unit>) {
    fun proceed() = result.proceed(Unit)

    fun withOnComplete(action: () -> Unit) = apply { result.withOnComplete(action) }

    fun await() = result.await()

    companion object {
        fun create(timeout: Duration) = TestWaitFor(TestWaitForResult.create(timeout))
    }
}
