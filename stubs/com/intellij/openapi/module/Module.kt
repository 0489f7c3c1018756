// Stand-in for the IntelliJ Platform: a module of a project, rooted at a path.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

import java.nio.file.Path

class Module(val project: Project, rootPath: Path) {
    val name: String = rootPath.fileName.toString()
}
