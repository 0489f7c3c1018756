// Stand-in for the IntelliJ Platform: the files a project's editors have shown.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

import java.util.concurrent.CopyOnWriteArrayList

class EditorHistoryManager {
    private val files = CopyOnWriteArrayList<VirtualFile>()

    val fileList: List<VirtualFile> get() = files

    internal fun addFile(file: VirtualFile) = files.addIfAbsent(file)

    fun removeFile(file: VirtualFile) = files.remove(file)
}
