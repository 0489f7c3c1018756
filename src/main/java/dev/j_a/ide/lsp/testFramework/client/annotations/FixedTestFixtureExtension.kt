/*
 * Initializes the TestFixture fields that a test class inherits from its superclasses before tests
 * run, and tears them down afterwards. beforeAll handles static fields and beforeEach handles
 * instance fields. For each matching field, before reflectively calls the fixture's init with a
 * fresh child scope of GlobalScope and the context's unique id, then waits on all the returned
 * Deferreds together. The scope is then put in the context's global store under the extension's
 * simple class name. The matching after callback removes it and passes it to shutdownFixtures
 * inside runBlocking, so each before is paired with an after on the same context.
 */
package dev.j_a.ide.lsp.testFramework.client.annotations

import com.intellij.platform.util.coroutines.childScope
import com.intellij.testFramework.junit5.fixture.TestFixture

import java.lang.reflect.Modifier

import kotlin.jvm.optionals.getOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking

import org.jetbrains.annotations.TestOnly
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.platform.commons.support.HierarchyTraversalMode
import org.junit.platform.commons.support.ReflectionSupport

@TestOnly
public class FixedTestFixtureExtension : BeforeAllCallback, BeforeEachCallback,
    AfterEachCallback, AfterAllCallback {

    /**
     * Checked first in before and after; when false, both return without doing anything.
     */
    private val isActive: Boolean = true

    override fun beforeAll(context: ExtensionContext) {
        before(context, true)
    }

    override fun beforeEach(context: ExtensionContext) {
        before(context, false)
    }

    private fun before(context: ExtensionContext, staticOnly: Boolean) {
        if (!isActive)
            return

        // Without a test class there is nothing to scan. In beforeAll the instance may be null,
        // which works for static fields because Field.get ignores its receiver for them.
        val clazz = context.testClass.getOrNull() ?: return
        val testInstance = context.testInstance.getOrNull()
        // One scope per context, named after the display name, is shared by every fixture
        // initialized here.
        val bareScope = GlobalScope.childScope(context.displayName)

        val initFutures = mutableListOf<Deferred<*>>()

        // Keeps fields whose type is a TestFixture and whose static modifier equals staticOnly;
        // TOP_DOWN lists superclass fields before subclass fields.
        val fixtureFields = ReflectionSupport
            .findFields(clazz,
                { field ->
                    TestFixture::class.java.isAssignableFrom(field.type)
                            && Modifier.isStatic(field.modifiers) == staticOnly
                },
                HierarchyTraversalMode.TOP_DOWN
            )
            // only fixtures inherited from superclasses
            .filter { it.declaringClass != clazz }
        // Returning here stores nothing, so the matching after finds no scope and returns early
        // too.
        if (fixtureFields.isEmpty())
            return

        fixtureFields.forEach {
                it.isAccessible = true
                val instance = it.get(testInstance)

                // getMethod searches the runtime class, so the fixture needs a public
                // init(CoroutineScope, String).
                val initMethod =
                    instance::class.java.getMethod("init", CoroutineScope::class.java, String::class.java)
                        .apply { isAccessible = true }

                // Every init is started before any is awaited, so fixtures initialize
                // concurrently.
                val initCall = initMethod.invoke(instance, bareScope, context.uniqueId) as Deferred<*>
                initFutures.add(initCall)
            }

        awaitFixtureInitialization(bareScope, initFutures)

        // The key must match the one after removes.
        context.getStore(ExtensionContext.Namespace.GLOBAL).put(
            this::class.java.simpleName,
            bareScope
        )
    }

    override fun afterEach(context: ExtensionContext) {
        after(context)
    }

    override fun afterAll(context: ExtensionContext) {
        after(context)
    }

    private fun after(context: ExtensionContext) {
        if (!isActive)
            return

        // Nothing stored means before returned early, so there is nothing to shut down; remove,
        // unlike get, never falls back to the class context's scope.
        val bareScope = context.getStore(ExtensionContext.Namespace.GLOBAL)
            .remove(this::class.java.simpleName)
            ?: return

        // The JUnit callback is not suspending, so the thread blocks until shutdown finishes.
        runBlocking {
            shutdownFixtures(bareScope)
        }
    }
}
