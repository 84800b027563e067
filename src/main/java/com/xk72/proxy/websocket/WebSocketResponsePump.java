package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ssl.ResponsePump;

import java.io.IOException;
import java.io.InputStream;

/**
 * Relays a WebSocket's frames from the remote to the client, counting them as the response
 * and recording its messages.
 */
public class WebSocketResponsePump extends ResponsePump {

    /**
     * Sees each chunk before the client does, so the recorder holds messages in the order the
     * remote sent them.
     */
    private final MessageRecorder messages;

    /**
     * The extensions are handed to the recorder, which reads the frames as they pass.
     */
    public WebSocketResponsePump(InputStream in, com.xk72.proxy.io.ThrottledOutputStream out, com.xk72.proxy.core.ProxyServer server, ProxyEvent event, com.xk72.charles.ssl.WebSocketExtension[] extensions) {
        super(in, out, server, event);
        messages = new MessageRecorder(event, false, extensions);
    }

    @Override
    protected void pumped(byte[] buffer, int length) throws IOException {
        // recorded before it goes on, so that an answer to it is recorded after it
        messages.read(buffer, length);
        super.pumped(buffer, length);
    }
}
