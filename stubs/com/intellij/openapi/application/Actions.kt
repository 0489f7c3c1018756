// Stand-in for the IntelliJ Platform: the EDT dispatcher and read and write actions.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * A daemon thread, unlike the IntelliJ Platform's AWT thread.
 */
private val edtDispatcher = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }
    .asCoroutineDispatcher()

/** One dedicated thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = edtDispatcher

/** Read and write actions hold one process-wide read/write lock. */
private val lock = ReentrantReadWriteLock()

suspend fun <T> readAction(action: () -> T): T = lock.read(action)

suspend fun <T> writeAction(action: () -> T): T = lock.write(action)
