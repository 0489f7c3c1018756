/*
 * Matches a response/request pair by comparing only the request's method with the given server
 * request's method; the response is never inspected.
 */
package dev.j_a.ide.lsp.testFramework

import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

public class RequestMethodMatcher(
    private val request: ServerRequest<*>
) : (ResponseMessage, RequestMessage) -> Boolean {
    override fun invoke(resp: ResponseMessage, req: RequestMessage): Boolean =
        req.method == request.method
}
