// Stand-in for the IntelliJ Platform: PSI files and directories over the real files on disk.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Files

class PsiFile(val virtualFile: VirtualFile) {
    fun delete() = Files.delete(virtualFile.toNioPath())
}

class PsiDirectory(val virtualFile: VirtualFile) {
    fun createFile(name: String) = PsiFile(VirtualFile(Files.createFile(virtualFile.toNioPath().resolve(name))))
}

class PsiManager private constructor() {
    fun findDirectory(file: VirtualFile) = if (Files.isDirectory(file.toNioPath())) PsiDirectory(file) else null

    companion object {
        private val instance = PsiManager()

        /**
         * One instance for all projects, unlike IntelliJ's per-project PsiManager.
         */
        fun getInstance(project: Project) = instance
    }
}
