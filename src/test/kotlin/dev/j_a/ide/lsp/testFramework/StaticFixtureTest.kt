/*
 * Checks that a static fixture inherited from a base class lives across the whole test class: the
 * same temporary directory exists in both tests.
 */
package dev.j_a.ide.lsp.testFramework

import com.intellij.testFramework.junit5.fixture.TestFixture

import dev.j_a.ide.lsp.testFramework.client.annotations.LanguageServerTest
import dev.j_a.ide.lsp.testFramework.fixtures.tempPathFixture

import java.nio.file.Files
import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Only a static fixture is inherited, none per test. */
abstract class SharedPathBase {
    companion object {
        @JvmField
        val sharedPath: TestFixture<Path> = tempPathFixture()
    }
}

@LanguageServerTest
@TestMethodOrder(MethodOrderer.MethodName::class)
class StaticFixtureTest : SharedPathBase() {
    /**
     * MethodName order runs the "a" test before the "b" test.
     */
    @Test
    fun `a the inherited static fixture is set up before the first test`() = assertTrue(Files.isDirectory(sharedPath.get()))

    @Test
    fun `b and stays until the last test is done`() = assertTrue(Files.isDirectory(sharedPath.get()))
}
