package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerSupport.LanguageServerStarter

/** A file opened in an editor, and the starter the support was given for it. */
class FileOpenedEvent(val file: VirtualFile, val serverStarter: LanguageServerStarter)
