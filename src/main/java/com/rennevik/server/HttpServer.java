/*
 * Runs an HTTP server whose accept loop is set up here instead of in NanoHTTPD. start binds a
 * ServerSocket on the port and runs a ConnectionAcceptor on a daemon listener thread.
 * registerSocket and removeConnection pass sockets to NanoHTTPD's connection bookkeeping, which
 * closeAllConnections uses. stop closes the server socket, which makes a blocked accept throw,
 * then closes open connections and waits for the listener. Subclasses implement serve for
 * HttpSession.
 */
package com.rennevik.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD with the project's own accept loop: binds a ServerSocket on the port and runs
 * ConnectionAcceptor on a daemon thread, which hands each connection to ConnectionHandler.
 */
public abstract class HttpServer extends NanoHTTPD {
    private final int port;
    ServerSocket serverSocket;
    final com.rennevik.server.AsyncRunner asyncRunner = new com.rennevik.server.AsyncRunner();
    private Thread acceptThread;

    public HttpServer(int port) {
        super(port);
        this.port = port;
    }

    public abstract Response serve(HttpSession session);

    @Override
    public final Response serve(IHTTPSession session) {
        // The cast holds only for sessions created as HttpSession; any other session type throws
        // ClassCastException here.
        return serve((HttpSession) session);
    }

    @Override
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(port));
        acceptThread = new Thread(new ConnectionAcceptor(this));
        // As a daemon, the listener never keeps the JVM alive on its own.
        acceptThread.setDaemon(true);
        acceptThread.setName("NanoHttpd Main Listener");
        acceptThread.start();
    }

    @Override
    public void stop() {
        safeClose(serverSocket);
        closeAllConnections();
        try {
            if (acceptThread != null) {
                // If the wait is interrupted, the interrupt flag is set again so the caller can
                // still see it.
                acceptThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * NanoHTTPD's session, reachable from the handlers under this name.
     */
    public class HttpSession extends HTTPSession {
        public HttpSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream, InetAddress inetAddress) {
            super(tempFileManager, inputStream, outputStream, inetAddress);
        }
    }

    public final boolean isStarted() {
        // Stays true after stop; isRunning also checks that the socket is open and the thread
        // alive.
        return serverSocket != null && acceptThread != null;
    }

    public final boolean isRunning() {
        return isStarted() && !serverSocket.isClosed() && acceptThread.isAlive();
    }

    final void registerSocket(Socket socket) {
        registerConnection(socket);
    }

    final void removeConnection(Socket socket) {
        unRegisterConnection(socket);
    }

    /**
     * Ignores null and swallows IOException, so closing during cleanup never throws.
     */
    static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    static void closeSocket(Socket socket) {
        safeClose(socket);
    }
}
