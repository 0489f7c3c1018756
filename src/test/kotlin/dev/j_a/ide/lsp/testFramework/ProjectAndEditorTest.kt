/*
 * Exercises the project, file, document and editor helpers of LanguageServerProjectTest, then
 * checks that opening a file reaches the mock server support. The companion's @AfterAll check
 * looks back at the project and directory that one test recorded, to prove they were torn down
 * after that test.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.psi.PsiDirectory
import com.intellij.testFramework.junit5.fixture.testFixture
import com.intellij.testFramework.utils.editor.findVirtualFile

import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.mockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.fixtures.projectFixture
import dev.j_a.ide.lsp.testFramework.client.fixtures.psiFileFixture
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport

import java.nio.file.Files
import java.nio.file.Path

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.opentest4j.AssertionFailedError

class ProjectAndEditorTest : LanguageServerProjectTest() {
    /**
     * A second project, separate from the base class's project, which this fixture also opens; the
     * test below expects only this one among the open projects.
     */
    private val openedProject = projectFixture(openAfterCreation = true)
    private val file = sourceRootFixture.psiFileFixture("a.txt", "abc")
    /**
     * Depends on the file fixture through init(file) and yields the document of its virtual file;
     * the !! is there because getDocument is declared nullable.
     */
    private val document = testFixture { initialized(FileDocumentManager.getInstance().getDocument(init(file).virtualFile)!!) }
    private val descriptor = projectFixture.mockServerDescriptor()

    /**
     * A getter, so every assertion reads the editor manager's current list rather than a snapshot
     * taken at setup.
     */
    private val openFiles get() = FileEditorManager.getInstance(project).openFiles.toList()

    @Test
    fun `the test gets its project, module, source root and scope`() {
        assertSame(project, module.project)
        assertEquals(Path.of(project.basePath), sourceRoot.virtualFile.toNioPath())
        assertTrue(Files.isDirectory(sourceRoot.virtualFile.toNioPath()))
        assertTrue(testScope.isActive)
        // Only this test adds an entry, so the @AfterAll check expects exactly one and can inspect
        // this project and directory after teardown.
        tornDown += project to Path.of(project.basePath)
    }

    @Test
    fun `projectFixture opens the project it created`() {
        assertTrue(openedProject.get() in ProjectManagerEx.getInstanceEx().openProjects)
        assertFalse(project in ProjectManagerEx.getInstanceEx().openProjects)
    }

    @Test
    fun `psiFileFixture creates the file in the directory and deletes it afterwards`() {
        runBlocking {
            // Uses its own scope instead of testScope, so cancelling it tears down just this
            // fixture while the test still runs and can check the deletion.
            val scope = CoroutineScope(SupervisorJob())
            val directory = testFixture<PsiDirectory> { initialized(sourceRoot) }
            val path = directory.psiFileFixture("b.txt", "content").init(scope, "b").await().virtualFile.toNioPath()
            assertEquals(sourceRoot.virtualFile.toNioPath().resolve("b.txt"), path)
            assertEquals("content", Files.readString(path))
            // cancelAndJoin waits for the fixture's teardown to finish, so the file is already
            // deleted when the next line checks.
            scope.coroutineContext.job.cancelAndJoin()
            assertFalse(Files.exists(path))
        }
    }

    @Test
    fun `openTextEditor opens an editor on the file`() {
        val editor = file.openTextEditor()
        assertEquals(file.get().virtualFile, editor.document.findVirtualFile())
        assertEquals(listOf(file.get().virtualFile), openFiles)
    }

    @Test
    fun `openTextEditor on a document saves the content and moves the caret`() {
        // The <caret> marker is not saved: "ab<caret>c" gives the text "abc" and caret offset 2,
        // the marker's position.
        val editor = document.openTextEditor("ab<caret>c")
        assertEquals("abc", editor.document.text)
        assertEquals(2, editor.caretModel.offset)
        assertEquals(1, document.openTextEditor(caretOffset = 1).caretModel.offset)
    }

    @Test
    fun `closeEditorsAsync closes what openTextEditorAsync opened`() {
        runBlocking {
            document.openTextEditorAsync()
            assertEquals(listOf(document.get().findVirtualFile()), openFiles)
            document.closeEditorsAsync()
            assertEquals(emptyList<Any>(), openFiles)
        }
    }

    @Test
    fun `closeAllEditors closes the open files and drops them from the history`() {
        file.openTextEditor()
        val history = project.service<EditorHistoryManager>()
        // Opening adds the file to the history; after closeAllEditors, both the history and the
        // open files are expected to be empty.
        assertEquals(listOf(file.get().virtualFile), history.fileList)
        closeAllEditors()
        assertEquals(emptyList<Any>(), history.fileList)
        assertEquals(emptyList<Any>(), openFiles)
    }

    @Test
    fun `assertTimeout passes on a timeout and fails without one`() {
        // No notification named "never" arrives, so the await ends only through the 100 ms
        // timeout, which assertTimeout accepts; the empty block on the next line finishes at once,
        // so assertTimeout fails.
        assertTimeout { MessageRecorder(project, testScope).waitForNotification("never", 100.milliseconds).await() }
        assertThrows<AssertionFailedError> { assertTimeout {} }
    }

    @Test
    fun `opening a file reaches the support, and its starter starts the server`() {
        file.openTextEditor()
        // The cast reaches waitForFileOpened, which hands back the starter once the support has
        // seen this file opened.
        val starter = (descriptor.get().serverSupport as MockLanguageServerSupport).waitForFileOpened(file.get().virtualFile)
        val configuration = descriptor.get().waitForLanguageServerStart(testScope) { starter.ensureServerStarted(descriptor.get()) }
        assertSame(descriptor.get(), configuration.descriptor)
    }

    companion object {
        private val tornDown = mutableListOf<Pair<Project, Path>>()

        @AfterAll
        @JvmStatic
        fun `the fixtures of a test are torn down after it`() {
            // Runs once after all tests of the class, when the recording test's fixtures have been
            // torn down: its project must be disposed and its base directory gone.
            assertEquals(1, tornDown.size)
            val (project, path) = tornDown.single()
            assertTrue(project.isDisposed)
            assertFalse(Files.exists(path))
        }
    }
}
