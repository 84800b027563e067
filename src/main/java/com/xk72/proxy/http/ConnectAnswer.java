package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Answers a CONNECT once its destination is connected: the client may then start the tunnel.
 * A failure is answered by the handler's error report.
 */
final class ConnectAnswer implements ConnectListener {

    private final ProxyEvent event;
    private final HandlerContext ctx;

    ConnectAnswer(HttpProxyHandler handler, ProxyEvent event, HandlerContext ctx) {
        this.event = event;
        this.ctx = ctx;
    }

    @Override
    public void connected(Socket remote) throws IOException {
        HttpFields answer = new HttpFields();
        // No header fields follow. After this answer, the client's bytes are tunnel data.
        answer.setFirstLine("HTTP/1.1 200 Connection established");
        byte[] bytes = answer.toByteArray();
        // The answer is recorded as the CONNECT's response, so the transaction shows what the
        // client got.
        event.setResponseBeginTime(new Date());
        event.setResponseHeader(answer);
        event.setResponseHeaderSize(bytes.length);
        ctx.clientSide.getOutput().write(bytes);
        // Flushed at once so the client can start its handshake.
        ctx.clientSide.getOutput().flush();
    }

    @Override
    public void connectFailed() {
    }
}
