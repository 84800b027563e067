/*
 * Implements each ProxyListener callback with an empty body, so a subclass registered through
 * ProxyServer.addProxyListener reacts only to the stages it overrides; ProxyServer logs, rather
 * than passes on, a RuntimeException thrown by an override.
 */
package com.xk72.proxy;

/**
 * A ProxyListener that does nothing: extend it and override what you need.
 */
public class ProxyAdapter implements ProxyListener {

    @Override
    public void requestStarted(ProxyEvent event) {
    }

    @Override
    public void receivedRequestAddress(ProxyEvent event) {
    }

    /**
     * ProxyServer calls receivedRequestHeader for the same event straight after this.
     */
    @Override
    public void receivedRequestURL(ProxyEvent event) {
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
    }

    @Override
    public void receivedRequest(ProxyEvent event) {
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
    }

    @Override
    public void receivedResponse(ProxyEvent event) {
    }

    @Override
    public void webSocketOpened(ProxyEvent event) {
    }

    /**
     * Status is already COMPLETE here, unless the event had reached EXCEPTION.
     */
    @Override
    public void requestComplete(ProxyEvent event) {
    }

    /**
     * Status is already EXCEPTION here.
     */
    @Override
    public void requestFailed(ProxyEvent event) {
    }

    @Override
    public void requestDiscarded(ProxyEvent event) {
    }
}
