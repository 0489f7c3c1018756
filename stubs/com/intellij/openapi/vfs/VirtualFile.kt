// Stand-in for the IntelliJ Platform: virtual files over the real files on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(private val path: Path) {
    val name: String get() = path.fileName.toString()

    fun toNioPath(): Path = path

    /**
     * No write-action check here, unlike the platform, which requires one.
     */
    fun setBinaryContent(content: ByteArray) {
        Files.write(path, content)
    }

    override fun equals(other: Any?) = other is VirtualFile && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "file://$path"
}

object VfsUtil {
    fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray())

    fun findFile(file: Path): VirtualFile? = if (Files.exists(file)) VirtualFile(file) else null
}
