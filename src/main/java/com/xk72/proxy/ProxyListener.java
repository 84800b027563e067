package com.xk72.proxy;

import java.util.EventListener;

/**
 * Told of each stage of each transaction that passes through the proxy, in this order.
 */
public interface ProxyListener extends EventListener {

    /**
     * A RuntimeException thrown by a listener is logged by ProxyServer, and the other listeners
     * are still told.
     */
    void requestStarted(ProxyEvent event);

    /**
     * The host and port of the request are known, before its URL is.
     */
    void receivedRequestAddress(ProxyEvent event);

    void receivedRequestURL(ProxyEvent event);

    void receivedRequestHeader(ProxyEvent event);

    void receivedRequest(ProxyEvent event);

    void receivedResponseHeader(ProxyEvent event);

    void receivedResponse(ProxyEvent event);

    void webSocketOpened(ProxyEvent event);

    void requestComplete(ProxyEvent event);

    /**
     * A failed transaction may be followed by requestDiscarded for the same event.
     */
    void requestFailed(ProxyEvent event);

    /**
     * The event will not be completed: it stood for bytes that another event records.
     */
    void requestDiscarded(ProxyEvent event);
}
