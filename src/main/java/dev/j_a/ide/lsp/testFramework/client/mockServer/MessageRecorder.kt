/*
 * Records every JSON-RPC request, response and notification that the project's message bus reports
 * for language servers, and lets tests block until a message matching a condition appears. The bus
 * callbacks first append each message to its list and then pass it to each registered Listener.
 * Each waitFor method adds a one-off Listener and returns a wait object whose completion callback
 * removes that listener again. Responses reach listeners paired with the request they answer,
 * which is looked up in pendingRequests and removed there. A wait sees only messages that arrive
 * after it was registered, so tests must start waiting before triggering the traffic.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/**
 * Message lists and listeners are copy-on-write lists because bus callbacks and test threads touch
 * them at the same time.
 */
class MessageRecorder(project: Project, listenerScope: CoroutineScope) {
    private val _requests = CopyOnWriteArrayList<RequestMessage>()
    private val _responses = CopyOnWriteArrayList<ResponseMessage>()
    private val _notifications = CopyOnWriteArrayList<NotificationMessage>()

    /**
     * These views return the live lists, not copies, so later messages show up in a reference held
     * by a test.
     */
    val requests: List<RequestMessage> get() = this._requests
    val responses: List<ResponseMessage> get() = this._responses
    val notifications: List<NotificationMessage> get() = this._notifications

    /**
     * Iterating a CopyOnWriteArrayList works on a snapshot, so a wait that removes its listener
     * while messages are being dispatched does not disturb the loop.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Requests awaiting a response, by server, direction and id: each side numbers its own requests. */
    private val pendingRequests =
        ConcurrentHashMap<Triple<LanguageServerDescriptor<*>, LanguageServerMessageListener.MessageDirection, String>, RequestMessage>()

    /**
     * Only the recorded state and the waiting listeners are cleared here; the bus subscription is
     * bound to listenerScope and stays until that scope ends.
     */
    fun close() {
        this.listeners.clear()
        this._requests.clear()
        this._responses.clear()
        this._notifications.clear()
        this.pendingRequests.clear()
    }

    init {
        project.messageBus.connect(listenerScope).subscribe(LanguageServerMessageListener.TOPIC, object : LanguageServerMessageListener {
            override fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: LanguageServerMessageListener.MessageDirection) {
                // Recording happens before listeners are notified, so a listener that looks up
                // recorded requests can find the message it is handling.
                this@MessageRecorder._requests.add(message)
                // A later request with the same server, direction and id replaces the earlier
                // entry.
                this@MessageRecorder.pendingRequests[Triple(descriptor, direction, message.id)] = message
                for (listener in this@MessageRecorder.listeners) {
                    listener.onRequest(message)
                }
            }

            override fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: LanguageServerMessageListener.MessageDirection) {
                this@MessageRecorder._responses.add(message)
                // A response travels the other way than the request it answers.
                val requestDirection = LanguageServerMessageListener.MessageDirection.entries.first { it != direction }
                // The entry is removed, so a second response with the same id gets a null request,
                // as does a response whose request was never recorded.
                val request = this@MessageRecorder.pendingRequests.remove(Triple(descriptor, requestDirection, message.id))
                for (listener in this@MessageRecorder.listeners) {
                    listener.onResponse(message, request)
                }
            }

            override fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: LanguageServerMessageListener.MessageDirection) {
                this@MessageRecorder._notifications.add(message)
                for (listener in this@MessageRecorder.listeners) {
                    listener.onNotification(message)
                }
            }
        })
    }

    /**
     * Matches on the method name only, whatever the request's parameters are.
     */
    fun waitForRequest(request: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT) = waitForRequest(request.method, timeout)

    /**
     * The wait is registered before block runs, so a request sent while block runs is caught; the
     * result is awaited in finally, after block returns or throws.
     */
    inline fun <T> waitForRequest(
        timeout: Duration = TestTimeouts.DEFAULT,
        request: ServerRequest<*>,
        block: () -> T,
    ): T {
        val result = waitForRequest(request.method, timeout)
        try {
            return block()
        } finally {
            result.await()
        }
    }

    /**
     * Exact string comparison on the method name.
     */
    fun waitForRequest(method: String, timeout: Duration = TestTimeouts.DEFAULT) = waitForRequest(timeout) { it.method == method }

    /**
     * Requests already in requests are not checked; only those arriving after the listener is
     * added can satisfy condition.
     */
    fun waitForRequest(timeout: Duration = TestTimeouts.DEFAULT, condition: (RequestMessage) -> Boolean): TestWaitForResult<RequestMessage> {
        val result = TestWaitForResult.create<RequestMessage>(timeout)
        val listener = object : Listener() {
            override fun onRequest(request: RequestMessage) {
                if (condition(request)) {
                    result.proceed(request)
                }
            }
        }
        this.listeners += listener
        return result.withOnComplete {
            this@MessageRecorder.listeners.remove(listener)
        }
    }

    /**
     * Reuses ServerRequest only for its method name, which is matched against incoming
     * notifications.
     */
    fun waitForNotification(notification: ServerRequest<*>, timeout: Duration = TestTimeouts.DEFAULT) = waitForNotification(notification.method, timeout)

    /**
     * Unlike the request variant, the message type comes before timeout here.
     */
    inline fun <T> waitForNotification(
        notification: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> T,
    ): T {
        val result = waitForNotification(notification.method, timeout)
        try {
            return block()
        } finally {
            result.await()
        }
    }

    fun waitForNotification(method: String, timeout: Duration = TestTimeouts.DEFAULT) = waitForNotification(timeout) { it.method == method }

    /**
     * As with requests, only notifications arriving after registration are tested against
     * condition.
     */
    fun waitForNotification(timeout: Duration = TestTimeouts.DEFAULT, condition: (NotificationMessage) -> Boolean): TestWaitForResult<NotificationMessage> {
        val result = TestWaitForResult.create<NotificationMessage>(timeout)
        val listener = object : Listener() {
            override fun onNotification(notification: NotificationMessage) {
                if (condition(notification)) {
                    result.proceed(notification)
                }
            }
        }
        this.listeners += listener
        return result.withOnComplete {
            this@MessageRecorder.listeners.remove(listener)
        }
    }

    /**
     * Returns a plain TestWaitFor, so the caller learns that a matching response came but does not
     * receive it.
     */
    fun waitForResponse(timeout: Duration = TestTimeouts.DEFAULT, condition: (response: ResponseMessage, request: RequestMessage) -> Boolean): TestWaitFor {
        val waitFor = TestWaitFor.create(timeout)
        val listener = object : Listener() {
            override fun onResponse(response: ResponseMessage, request: RequestMessage?) {
                // Responses are paired with the recorded request of the same server and id sent the
                // other way; the request must already be recorded when its response arrives,
                // otherwise requireNotNull throws inside the message bus callback.
                requireNotNull(request) { "No matching request found for response: $response" }
                if (condition(response, request)) {
                    waitFor.proceed()
                }
            }
        }
        this.listeners += listener
        return waitFor.withOnComplete {
            this@MessageRecorder.listeners.remove(listener)
        }
    }

    /**
     * Every callback is a no-op by default, so each wait overrides just the one kind of message it
     * cares about.
     */
    internal open class Listener {
        open fun onRequest(request: RequestMessage) {}
        open fun onResponse(response: ResponseMessage, request: RequestMessage?) {}
        open fun onNotification(notification: NotificationMessage) {}
    }
}
