/*
 * Serves one client socket on its own thread, running HTTP exchanges through a single session
 * until the socket closes. It then closes the streams and the socket and removes the socket from
 * the server's registry.
 */
package com.rennevik.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import com.rennevik.server.HttpServer.HttpSession;

import fi.iki.elonen.NanoHTTPD.DefaultTempFileManager;

final class ConnectionHandler implements Runnable {
    ConnectionHandler(ConnectionAcceptor acceptor, Socket socket, InputStream inputStream) {
    	this.acceptor = acceptor;
        this.socket = socket;
        this.inputStream = inputStream;
    }

    public final void run() {
        OutputStream outputStream = null;
        try {
            outputStream = socket.getOutputStream();
            final DefaultTempFileManager tempFileManager = new DefaultTempFileManager();
            final HttpSession session = acceptor.server.new HttpSession(tempFileManager, inputStream, outputStream, socket.getInetAddress());
            // Each execute handles one request, so keep-alive connections reuse the same session;
            // an exception ends the loop.
            while (!socket.isClosed()) {
                session.execute();
            }
        } catch (Exception e) {
            // The server's own shutdown surfaces as a SocketException with this message and is not
            // printed.
            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage()))) {
                e.printStackTrace();
            }
        } finally {
            HttpServer.safeClose(outputStream);
            HttpServer.safeClose(inputStream);
            HttpServer.closeSocket(socket);
            // Runs on every exit path, so the server never keeps tracking a finished connection.
            acceptor.server.removeConnection(socket);
        }
    }
    
    private ConnectionAcceptor acceptor;
    private Socket socket;
    private InputStream inputStream;
}
