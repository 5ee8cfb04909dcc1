/*
 * A Runnable that stops a PageController and then shuts down its ConnectionManager, if that server
 * is running. It closes the server socket, then both sockets of each active connection pair, then
 * waits for the server thread to end. Finally it clears the controller's webServer reference.
 */
package app.display;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import app.net.ConnectionManager;

public final class StopConnectionsTask implements Runnable {
    public final PageController controller;

    @Override
    public final void run() {
        PageController pageController = this.controller;
        pageController.stop();

        ConnectionManager connectionManager = pageController.webServer;
        // The server counts as running only when both its socket and its thread are set. If either
        // is missing, webServer is left as it is.
        boolean isUp = connectionManager != null
                && (connectionManager.serverSocket != null && connectionManager.serverThread != null);
        if (isUp) {
            try {
                ConnectionManager.closeQuietly(connectionManager.serverSocket);

                ConnectionManager.ConnectionList connectionList = (ConnectionManager.ConnectionList) connectionManager.connections;
                ConnectionManager.SocketPair socketPair;

                connectionList.getClass();
                // The loop walks a snapshot copy of the active pairs rather than the live
                // collection.
                List sockets = new ArrayList(connectionList.active);
                Iterator iterator = sockets.iterator();
                while (iterator.hasNext()) {
                    socketPair = (ConnectionManager.SocketPair) iterator.next();
                    ConnectionManager.closeQuietly(socketPair.first);
                    ConnectionManager.closeQuietly(socketPair.second);
                }
                Thread thread = connectionManager.serverThread;
                if (thread != null) {
                    // join has no timeout, so this task blocks until the server thread exits.
                    thread.join();
                }
            } catch (Exception e) {
                ConnectionManager.LOG.log(Level.SEVERE, "Could not stop all connections", e);
            }
            // The reference is cleared even when an exception was logged above.
            pageController.webServer = null;
        }
    }

    public StopConnectionsTask(PageController pageController) {
        this.controller = pageController;
    }
}
