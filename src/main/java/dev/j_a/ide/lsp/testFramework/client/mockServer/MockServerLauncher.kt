/*
 * Holds an lsp4j client launcher and server launcher together with the two pipes between them, so
 * a mock language server can be driven in tests. The launcher's own endpoint and proxy are those
 * of the server launcher. startListening records the local mock server and both remote proxies,
 * then starts the client before the server. shutdown uses the futures set there and wraps each
 * teardown step in runSafely.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp4j.RunSafely.runSafely
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import java.nio.channels.Pipe
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint

/**
 * Overrides the Launcher from lsp4j to connect the LanguageClient with the LanguageServer
 * by using pipes.
 */
internal class MockServerLauncher<T : org.eclipse.lsp4j.services.LanguageServer>(
    val serverLauncher: org.eclipse.lsp4j.jsonrpc.Launcher<T>,
    val serverToClientPipe: Pipe,
    val clientToServerPipe: Pipe,
    val mockServer: BaseMockLanguageServer,
    val clientLauncher: org.eclipse.lsp4j.jsonrpc.Launcher<org.eclipse.lsp4j.services.LanguageClient>,
    val clientExecutor: ExecutorService,
    val serverExecutor: ExecutorService,
    val clientShutdown: Runnable,
) : org.eclipse.lsp4j.jsonrpc.Launcher<T>,
    ShutdownAwareLauncher<T> {

    /**
     * Stay null until startListening runs; shutdown checks them before cancelling.
     */
    private var clientFuture: Future<Void>? = null
    private var serverFuture: Future<Void>? = null

    /**
     * Reading these lateinit properties before startListening throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var localMockServer: BaseMockLanguageServer
    public lateinit var remoteMockServer: org.eclipse.lsp4j.services.LanguageServer
    public lateinit var remoteClient: org.eclipse.lsp4j.services.LanguageClient

    /**
     * Delegates to the server launcher, so callers see the server side of the pipe pair.
     */
    override fun getRemoteEndpoint(): RemoteEndpoint {
        return serverLauncher.remoteEndpoint
    }

    override fun getRemoteProxy(): T {
        return serverLauncher.remoteProxy
    }

    override fun startListening(): Future<Void> {
        localMockServer = mockServer

        remoteMockServer = serverLauncher.remoteProxy
        remoteClient = clientLauncher.remoteProxy

        clientFuture = clientLauncher.startListening()
        serverFuture = serverLauncher.startListening()
        // Only the server's future is returned; the client future is cancelled only in shutdown.
        return serverFuture!!
    }

    /**
     * Cancels the futures, closes the pipes, runs the client shutdown and closes the executors.
     */
    override fun shutdown() {
        // If listening never started, both futures are null and cancelling is skipped.
        if (serverFuture != null) {
            runSafely {
                serverFuture!!.cancel(true)
            }
        }
        if (clientFuture != null) {
            runSafely {
                clientFuture!!.cancel(true)
            }
        }
        runSafely {
            serverToClientPipe.sink().close()
        }
        runSafely {
            serverToClientPipe.source().close()
        }
        runSafely {
            clientToServerPipe.sink().close()
        }
        runSafely {
            clientToServerPipe.source().close()
        }
        runSafely {
            clientShutdown.run()
        }
        // ExecutorService.close waits for submitted tasks to finish, so this comes after the
        // futures are cancelled.
        runSafely {
            clientExecutor.close()
        }
        runSafely {
            serverExecutor.close()
        }
    }
}
