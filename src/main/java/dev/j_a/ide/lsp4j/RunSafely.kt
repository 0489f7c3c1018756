package dev.j_a.ide.lsp4j

import java.util.logging.Level
import java.util.logging.Logger

object RunSafely {
    @PublishedApi
    internal val LOG: Logger = Logger.getLogger(RunSafely::class.java.name)

    /**
     * Runs [block]; an exception it throws is logged, not thrown.
     */
    inline fun runSafely(block: () -> Unit) {
        // Errors propagate. CancellationException, including a withTimeout expiry, is an Exception
        // and is caught.
        try {
            block()
        } catch (e: Exception) {
            LOG.log(Level.WARNING, "Ignored exception: $e", e)
        }
    }
}
