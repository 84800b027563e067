package com.xk72.proxy.ssl;

import java.io.IOException;
import java.net.Socket;

/**
 * A client connection that the proxy serves over TLS, to see inside a CONNECT tunnel.
 * Only its type is used until SSL proxying is written.
 */
public class SXdm extends com.xk72.proxy.lPkz {

    public SXdm(com.xk72.proxy.DnjX.tQIC server, Socket socket) throws IOException {
        super(server, socket);
    }
}
