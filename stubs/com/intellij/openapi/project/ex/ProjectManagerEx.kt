// Stand-in for the IntelliJ Platform: creates, opens and closes projects.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

object ProjectManagerEx {
    private val opened = CopyOnWriteArrayList<Project>()

    val openProjects: List<Project> get() = opened

    fun getInstanceEx() = this

    /**
     * With [OpenProjectTask.preloadServices], the project services that a `META-INF/plugin.xml` on
     * the class path declares with `preload="true"` are created with the project.
     */
    suspend fun newProjectAsync(file: Path, options: OpenProjectTask): Project {
        val project = Project(file)
        if (options.preloadServices) {
            val loader = javaClass.classLoader
            for (url in loader.getResources("META-INF/plugin.xml")) {
                val xml = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
                val services = xml.getElementsByTagName("projectService")
                for (i in 0 until services.length) {
                    val service = services.item(i) as Element
                    if (service.getAttribute("preload") == "true") {
                        project.getService(loader.loadClass(service.getAttribute("serviceImplementation")))
                    }
                }
            }
        }
        return project
    }

    /**
     * Never returns null here; the platform's openProject returns null when the project is not
     * opened.
     */
    suspend fun openProject(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
        val project = options.project ?: newProjectAsync(projectStoreBaseDir, options)
        opened.addIfAbsent(project)
        return project
    }

    suspend fun forceCloseProjectAsync(project: Project): Boolean {
        opened.remove(project)
        project.dispose()
        return true
    }
}
