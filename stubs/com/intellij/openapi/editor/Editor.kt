// Stand-in for the IntelliJ Platform: documents, editors and their carets.
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Files

/** A document shows its file's current text. */
class Document internal constructor(internal val file: VirtualFile) {
    /**
     * Read from disk, unlike IntelliJ documents.
     */
    val text: String get() = Files.readString(file.toNioPath())
}

class Editor internal constructor(val document: Document) {
    val caretModel = CaretModel()
}

class CaretModel internal constructor() {
    @Volatile
    var offset = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}
