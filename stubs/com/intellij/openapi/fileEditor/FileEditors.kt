// Stand-in for the IntelliJ Platform: file documents and text editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

import java.util.concurrent.ConcurrentHashMap

object FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getInstance() = this

    fun getFile(document: Document): VirtualFile? = document.file

    /**
     * Never null here; the platform returns null for directories and binary files.
     */
    fun getDocument(file: VirtualFile): Document? = documents.computeIfAbsent(file, ::Document)
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile)

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
    }
}

/**
 * Opening a file's first editor adds the file to the open files and the editor history, and
 * publishes [FileEditorManagerListener.fileOpened] on the project's bus.
 */
class FileEditorManager(private val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

    /**
     * focusEditor is ignored here; the platform uses it to decide whether the editor takes focus.
     */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val file = descriptor.file
        var opened = false
        val editor = synchronized(editors) {
            editors.getOrPut(file) {
                opened = true
                Editor(FileDocumentManager.getDocument(file)!!)
            }
        }
        if (opened) {
            project.service<EditorHistoryManager>().addFile(file)
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        }
        return editor
    }

    fun closeFile(file: VirtualFile) {
        synchronized(editors) { editors.remove(file) }
    }

    companion object {
        fun getInstance(project: Project) = project.service<FileEditorManager>()
    }
}
