/*
 * Holds the supports the manager asks whenever a file is opened in an editor; each support stays
 * listed while the scope it was registered with is alive, and is dropped when that scope's job
 * completes.
 */
package dev.j_a.ide.lsp.impl.registry

import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupport

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class DefaultLanguageServerSupportRegistry {
    /**
     * Copy-on-write, so iterating supports is unaffected by registrations and removals on other
     * threads.
     */
    private val registered = CopyOnWriteArrayList<LanguageServerSupport>()

    val supports: List<LanguageServerSupport> get() = registered

    /**
     * Holds [support] until [scope] ends.
     */
    fun register(support: LanguageServerSupport, scope: CoroutineScope) {
        (support as? BaseLanguageServerSupport)?.pluginScope = scope
        registered += support
        scope.coroutineContext.job.invokeOnCompletion { registered -= support }
    }

    companion object {
        private val instance = DefaultLanguageServerSupportRegistry()

        fun getInstance() = instance
    }
}
