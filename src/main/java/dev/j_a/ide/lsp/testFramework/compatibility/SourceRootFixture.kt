/*
 * Initializes the module fixture, then the path fixture, and yields the PSI directory at that
 * path, looked up in the module's project under a read action.
 */
package dev.j_a.ide.lsp.testFramework.compatibility

import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.junit5.fixture.testFixture

import dev.j_a.ide.lsp.testFramework.fixtures.tempPathFixture

import java.nio.file.Path

import org.jetbrains.annotations.TestOnly

/** Fixture with the path of [pathFixture] as a source root of the module, as a [PsiDirectory]. */
@TestOnly
fun TestFixture<Module>.sourceRootFixture(pathFixture: TestFixture<Path> = tempPathFixture()): TestFixture<PsiDirectory> = testFixture {
    val module = init(this@sourceRootFixture)
    val path = init(pathFixture)
    // Both lookups use !!, so a path that VFS or PSI does not find fails the initialization with a
    // NullPointerException.
    initialized(readAction { PsiManager.getInstance(module.project).findDirectory(VfsUtil.findFile(path)!!)!! })
}
