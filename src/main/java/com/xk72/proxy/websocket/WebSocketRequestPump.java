package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ssl.RequestPump;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Relays a WebSocket's frames from the client to the remote, counting them as the request
 * and recording its messages.
 */
public class WebSocketRequestPump extends RequestPump {

    private final MessageRecorder messages;

    public WebSocketRequestPump(com.xk72.proxy.io.HttpInputStream in, OutputStream out, com.xk72.proxy.core.ProxyServer server, ProxyEvent event, com.xk72.charles.ssl.WebSocketExtension[] extensions) {
        super(in, out, server, event);
        // true records these messages as sent by the client.
        messages = new MessageRecorder(event, true, extensions);
    }

    @Override
    protected void pumped(byte[] buffer, int length) throws IOException {
        // recorded before it goes on, so that an answer to it is recorded after it
        messages.read(buffer, length);
        super.pumped(buffer, length);
    }
}
