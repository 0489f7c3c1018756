// Stand-in for the IntelliJ Platform: a synchronous message bus.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Carries only the listener class here; the platform's Topic also has a display name and a
 * broadcast direction, so nothing is passed on to other buses.
 */
class Topic<L : Any>(val listenerClass: Class<L>)

/**
 * A publisher calls every handler subscribed to its topic, synchronously, on the caller's thread.
 */
class MessageBus {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun connect(scope: CoroutineScope): MessageBusConnection {
        val connection = MessageBusConnection(this)
        scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() }
        return connection
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                return@newProxyInstance when (method.name) {
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "Publisher(${topic.listenerClass.name})"
                }
            }
            for ((subscribed, handler) in subscriptions) {
                if (subscribed === topic) method.invoke(handler, *(args ?: emptyArray()))
            }
            null
        }
    )

    internal fun add(subscription: Pair<Topic<*>, Any>) = subscriptions.add(subscription)

    internal fun remove(subscription: Pair<Topic<*>, Any>) = subscriptions.remove(subscription)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val subscription = topic to handler
        subscriptions.add(subscription)
        bus.add(subscription)
    }

    fun disconnect() {
        subscriptions.forEach { bus.remove(it) }
        subscriptions.clear()
    }
}
