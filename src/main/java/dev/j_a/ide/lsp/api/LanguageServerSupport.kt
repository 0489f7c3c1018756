package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

import kotlinx.coroutines.CoroutineScope

/**
 * Support of a language server, registered in the support registry.
 */
interface LanguageServerSupport {
    val id: String
    val displayName: String

    /**
     * Called for every file opened in an editor; [serverStarter] starts the server of a descriptor.
     */
    fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)

    /**
     * The manager passes its ensureServerStarted, which returns at once and ignores a descriptor
     * already starting or running.
     */
    fun interface LanguageServerStarter {
        fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>)
    }
}

abstract class BaseLanguageServerSupport(override val id: String, override val displayName: String) : LanguageServerSupport {
    /** The scope the support was registered with. */
    lateinit var pluginScope: CoroutineScope
        /**
         * Set only by the registry when the support is registered; reading it earlier throws.
         */
        internal set
}
