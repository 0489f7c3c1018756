// Stand-in for the IntelliJ Platform: the JUnit 5 annotation of tests that run in the application.
package com.intellij.testFramework.junit5

import com.intellij.testFramework.junit5.fixture.TestFixture

import java.lang.annotation.Inherited
import java.lang.reflect.Modifier

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * Starts no application here, unlike the platform's annotation, which sets up the shared test
 * application.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Inherited
@ExtendWith(TestApplicationExtension::class)
annotation class TestApplication

/**
 * Initializes the [TestFixture] fields declared in the test class itself before each test, and
 * tears them down after it.
 */
class TestApplicationExtension : BeforeEachCallback, AfterEachCallback {
    private val namespace = ExtensionContext.Namespace.create(TestApplicationExtension::class.java)

    override fun beforeEach(context: ExtensionContext) {
        val instance = context.requiredTestInstance
        val scope = CoroutineScope(SupervisorJob() + CoroutineName(context.displayName))
        context.getStore(namespace).put("scope", scope)
        val initializations = instance.javaClass.declaredFields
            .filter { TestFixture::class.java.isAssignableFrom(it.type) && !Modifier.isStatic(it.modifiers) }
            .map {
                it.isAccessible = true
                (it.get(instance) as TestFixture<*>).init(scope, context.uniqueId)
            }
        runBlocking { initializations.awaitAll() }
    }

    override fun afterEach(context: ExtensionContext) {
        val scope = context.getStore(namespace).remove("scope") as CoroutineScope? ?: return
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
}
