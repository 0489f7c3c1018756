// Stand-in for the IntelliJ Platform: test utilities for documents.
package com.intellij.testFramework.utils.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

fun Document.findVirtualFile(): VirtualFile? = FileDocumentManager.getInstance().getFile(this)
