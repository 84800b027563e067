/*
 * Passes a tunnel's client-to-remote bytes on through the inherited pump, and for each chunk
 * updates the event's request begin time, size and complete time.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Pumps a tunnel's bytes from the client to the remote, counting them as the request.
 */
public class RequestPump extends com.xk72.proxy.io.TunnelPump {

    public RequestPump(InputStream in, OutputStream out, com.xk72.proxy.core.ProxyServer server, ProxyEvent event) {
        super(in, out, server, event);
    }

    @Override
    protected void pumped(byte[] buffer, int length) throws IOException {
        // Only the first chunk sets the begin time, as later chunks find it already set.
        if (event.getRequestBeginTime() == null) {
            event.setRequestBeginTime(new Date());
        }
        super.pumped(buffer, length);
        // Counted only after super.pumped returns, so a chunk whose forwarding throws adds nothing
        // to the size.
        event.setRequestSize(event.getRequestSize() + length);
        event.setRequestCompleteTime(new Date());
    }
}
