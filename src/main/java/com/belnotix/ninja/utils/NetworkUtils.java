/*
 * Checks reachability by opening a TCP connection to port 443, giving up after three seconds; any
 * failure counts as unreachable.
 */
package com.belnotix.ninja.utils;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether the app's server can be reached.
 */
public class NetworkUtils {

    public boolean isConnectedToServer() {
        Socket socket = new Socket();
        try {
            // This connect blocks for up to three seconds, so the call must stay off the main
            // thread.
            socket.connect(new InetSocketAddress("www.rewards-server.example", 443), 3000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closed in every case, including after a failed connect.
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
