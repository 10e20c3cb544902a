/*
 * Accept loop for the server socket: each connection is registered, given a 5-second read timeout
 * and handed to a ConnectionHandler on a new thread. Accept errors are ignored, and the loop ends
 * once the server socket is closed.
 */
package com.rennevik.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

final class ConnectionAcceptor implements Runnable {

    ConnectionAcceptor(HttpServer httpServer) {
    	server = httpServer;
    }

    public final void run() {
        do {
            try {
                final Socket finalAccept = server.serverSocket.accept();
                
                server.registerSocket(finalAccept);
                finalAccept.setSoTimeout(5000);
                final InputStream inputStream = finalAccept.getInputStream();
                server.asyncRunner.exec(new ConnectionHandler(this, finalAccept, inputStream));
            } catch (IOException e) {
            }
        } while (!server.serverSocket.isClosed());
    }

    final HttpServer server;
}
