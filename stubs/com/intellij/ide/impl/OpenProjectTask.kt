// Stand-in for the IntelliJ Platform: the options of a project to create or open.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

data class OpenProjectTask(
    val preloadServices: Boolean = false,
    val project: Project? = null,
) {
    fun withProject(project: Project) = copy(project = project)

    companion object {
        fun build() = OpenProjectTask()
    }
}
