package com.xk72.proxy.http;

import java.io.IOException;
import java.net.Socket;

/**
 * Told whether the remote side of a CONNECT could be reached.
 */
public interface ConnectListener {

    void wHZk(Socket remote) throws IOException;

    void wHZk() throws IOException;
}
