/*
 * Base class for JUnit 5 language server tests that run on one thread with a one-minute limit per
 * test. It builds a chain of fixtures: a temp path, then a project, a module and a source root,
 * each derived from the one before. It exposes these as properties and adds helpers that open
 * editors on PSI files or documents. The document helper can first rewrite the file and place the
 * caret at a `<caret>` marker. After each test, every open editor is closed and its file is
 * removed from the editor history.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.testFramework.IndexingTestUtil
import com.intellij.testFramework.junit5.fixture.moduleFixture
import com.intellij.testFramework.junit5.fixture.TestFixture
import com.intellij.testFramework.utils.editor.findVirtualFile

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.annotations.LanguageServerTest
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTypeStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.projectFixture
import dev.j_a.ide.lsp.testFramework.compatibility.sourceRootFixture
import dev.j_a.ide.lsp.testFramework.fixtures.tempPathFixture
import dev.j_a.ide.lsp.testFramework.fixtures.TestCoroutineScope

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.parallel.Execution
import org.junit.jupiter.api.parallel.ExecutionMode

@LanguageServerTest
@Execution(ExecutionMode.SAME_THREAD)
@Timeout(value = 1, unit = TimeUnit.MINUTES)
abstract class LanguageServerProjectTest {

    @TestCoroutineScope
    protected lateinit var testScope: CoroutineScope

    /**
     * Declaration order matters: each fixture below is built from the ones above, and property
     * initializers run top to bottom.
     */
    protected val tempPathFixture: TestFixture<Path> = tempPathFixture()
    protected val projectFixture: TestFixture<Project> = projectFixture(tempPathFixture, preloadServices = true)
    protected val moduleFixture: TestFixture<Module> = projectFixture.moduleFixture(tempPathFixture)
    protected val sourceRootFixture: TestFixture<PsiDirectory> = moduleFixture.sourceRootFixture(pathFixture = tempPathFixture)

    protected val project: Project
        get() {
            val project = projectFixture.get()
            // Checked on every access, so using the project after it is disposed fails with a
            // clear message rather than later and obscurely.
            Assertions.assertFalse(project.isDisposed, "Project must not be disposed when it's accessed: $project")
            return project
        }

    protected val module: Module
        get() = moduleFixture.get()

    protected val sourceRoot: PsiDirectory
        get() = sourceRootFixture.get()

    /**
     * Delegates to `waitForLanguageServerTypeStart` with `testScope`, so it may only be called
     * once that scope has been assigned.
     */
    fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStart(): LanguageServerConfiguration<out LanguageServer> = waitForLanguageServerTypeStart(testScope)

    @JvmName("openFileTextEditor")
    fun TestFixture<PsiFile>.openTextEditor(): Editor {
        val file = this.get().virtualFile
        // Blocks the calling thread while the editor is opened on the EDT; the `!!` fails the call
        // if no text editor is opened for the file.
        return runBlocking {
            withContext(Dispatchers.EDT) {
                FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)!!
            }
        }
    }

    @JvmName("openDocumentTextEditor")
    suspend fun TestFixture<Document>.openTextEditorAsync(updatedContentWithCaret: String? = null, caretOffset: Int? = null): Editor {
        val document = this.get()
        // Without an explicit offset, the caret goes to the position of the <caret> marker, if there is one
        val offset = caretOffset ?: (updatedContentWithCaret?.indexOf("<caret>")?.takeIf {
            it != -1
        })
        if (updatedContentWithCaret != null) {
            // The document must be backed by a virtual file, otherwise `!!` throws.
            val virtualFile = FileDocumentManager.getInstance().getFile(document)!!
            writeAction {
                VfsUtil.saveText(virtualFile, updatedContentWithCaret.replace("<caret>", ""))
            }
            // Waits for indexing after the save, so that index-based features see the new text
            // before the editor opens.
            IndexingTestUtil.suspendUntilIndexesAreReady(project)
        }

        val virtualFile = readAction {
            FileDocumentManager.getInstance().getFile(document)!!
        }
        val editor = withContext(Dispatchers.EDT) {
            FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, virtualFile), true)!!
        }
        // Without an offset, the caret stays wherever the editor puts it on opening.
        offset?.let {
            withContext(Dispatchers.EDT) {
                editor.caretModel.moveToOffset(it)
            }
        }

        return editor
    }

    @Suppress("UNUSED")
    suspend fun TestFixture<Document>.closeEditorsAsync() {
        // Does nothing when the document has no virtual file.
        val file = this.get().findVirtualFile()
        file?.let {
            withContext(Dispatchers.EDT) {
                FileEditorManager.getInstance(project).closeFile(it)
            }
        }
    }

    @JvmOverloads
    @JvmName("openDocumentTextEditor")
    fun TestFixture<Document>.openTextEditor(updatedContentWithCaret: String? = null, caretOffset: Int? = null): Editor = runBlocking {
            this@openTextEditor.openTextEditorAsync(updatedContentWithCaret, caretOffset)
        }

    /**
     * Passes only if `block` throws `TimeoutException`. Any other exception propagates, and normal
     * completion fails through `fail`, whose error is not caught here.
     */
    fun assertTimeout(block: () -> Unit) {
        try {
            block()
            fail("The operation did not cause a timeout")
        } catch (e: TimeoutException) {
        }
    }

    @AfterEach
    fun closeAllEditors() {
        // Open files are listed and closed on the EDT, then each is dropped from the editor history
        // under a read action.
        runBlocking {
            val openedFiles = withContext(Dispatchers.EDT) {
                // `onEach` closes each file and returns the same array, so `openedFiles` holds the
                // files that were open before closing.
                FileEditorManager.getInstance(project).run { openFiles.onEach { closeFile(it) } }
            }
            val service = project.service<EditorHistoryManager>()
            // Dropping the closed files from the editor history keeps entries from one test out of
            // the next.
            readAction {
                openedFiles.forEach {
                    service.removeFile(it)
                }
            }
        }
    }
}
