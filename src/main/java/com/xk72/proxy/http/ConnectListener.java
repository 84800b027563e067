package com.xk72.proxy.http;

import java.io.IOException;
import java.net.Socket;

/**
 * Told whether the remote side of a CONNECT could be reached.
 */
public interface ConnectListener {

    /**
     * The socket leads to the destination, or to the external proxy that relays to it.
     */
    void connected(Socket remote) throws IOException;

    void connectFailed() throws IOException;
}
