package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps a tunnel's bytes from the remote to the client, counting them as the response.
 */
public class ResponsePump extends com.xk72.proxy.io.TunnelPump {

    public ResponsePump(InputStream in, OutputStream out, com.xk72.proxy.core.ProxyServer server, ProxyEvent event) {
        super(in, out, server, event);
    }

    @Override
    protected void pumped(byte[] buffer, int length) throws IOException {
        // The bytes are counted only after super.pumped returns, so a chunk whose relay throws is
        // not counted in the response size.
        super.pumped(buffer, length);
        event.setResponseSize(event.getResponseSize() + length);
    }
}
