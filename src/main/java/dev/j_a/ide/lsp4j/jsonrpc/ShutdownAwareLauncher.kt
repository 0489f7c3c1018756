package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

/**
 * A [Launcher] whose connection can be released once it is no longer used.
 */
interface ShutdownAwareLauncher<T> : Launcher<T> {
    /**
     * The manager calls it after a failed start, a crash, or a stop.
     */
    fun shutdown()
}
