// Stand-in for the IntelliJ Platform: the stand-in has no indexes, so nothing is ever pending.
package com.intellij.testFramework

import com.intellij.openapi.project.Project

object IndexingTestUtil {
    suspend fun suspendUntilIndexesAreReady(project: Project) = Unit
}
