package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The remote side of a CONNECT tunnel: a connection to the CONNECT's destination, or through
 * the external proxy to it.
 */
public class ConnectRemoteConnection extends PlainRemoteConnection {

    /**
     * The external proxy refused the CONNECT; its answer is passed on to the client.
     */
    public static class ExternalProxyNegotiationException extends IOException {

        private final byte[] buffer;

        public ExternalProxyNegotiationException(String message, byte[] buffer) {
            super(message);
            this.buffer = buffer;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

    private String host;
    private int port;
    /**
     * An empty handshake until negotiateTls replaces it.
     */
    private TlsHandshake handshake = new TlsHandshake();

    public ConnectRemoteConnection(com.xk72.proxy.core.ProxyServerConfig config) {
        super(config);
    }

    /**
     * Takes the destination from the CONNECT request.
     */
    public void setDestination(ProxyEvent connectEvent) {
        host = connectEvent.getHost();
        // -1 means the CONNECT named no port.
        port = connectEvent.getPort() != -1 ? connectEvent.getPort() : connectEvent.getDefaultPort();
    }

    @Override
    public String getTarget() {
        return host + ":" + port;
    }

    @Override
    public boolean isViaProxy() {
        // False even through the external proxy: once the CONNECT below succeeds, the connection
        // carries traffic as if it went straight to the destination.
        return false;
    }

    @Override
    public void connect(ProxyEvent event) throws IOException {
        if (config.getExternalProxyHost() == null) {
            open(event, host, port);
            return;
        }
        open(event, config.getExternalProxyHost(), config.getExternalProxyPort());
        HttpFields connect = new HttpFields();
        connect.setFirstLine("CONNECT " + host + ":" + port + " HTTP/1.1");
        // HTTP/1.1 requests need a Host field.
        connect.addField("Host", host + ":" + port);
        getOutput().write(connect.toByteArray());
        getOutput().flush();
        HttpFields answer = getInput().readHeader(false);
        try {
            // Any 2xx status opens the tunnel: 204 / 100 is 2.
            if (answer.getResponseStatus() / 100 == 2) {
                return;
            }
        } catch (HttpFieldsException e) {
            // not an HTTP answer: refused
        }
        // the external proxy's answer, its body included, goes back to the client as it is
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(answer.toByteArray());
        // At most Content-Length bytes are kept, read 8192 at a time and stopping early at end of
        // stream. The cast to int is within range because of the min.
        long length = answer.getLongField("Content-Length");
        byte[] chunk = new byte[8192];
        int n;
        while (length > 0 && (n = getInput().read(chunk, 0, (int) Math.min(chunk.length, length))) != -1) {
            buffer.write(chunk, 0, n);
            length -= n;
        }
        // The refused connection is closed before throwing, so it is never reused.
        disconnect();
        throw new ExternalProxyNegotiationException("External proxy refused CONNECT: " + answer.getFirstLine(), buffer.toByteArray());
    }

    /**
     * Negotiates TLS with the remote for the client's handshake; a plain tunnel has none.
     */
    public void negotiateTls(ProxyEvent event, TlsHandshake clientHandshake) throws IOException {
        // Only the client's handshake is kept; no TLS is negotiated with the remote here.
        handshake = clientHandshake;
    }

    /**
     * The TLS details of the remote side.
     */
    public TlsHandshake getRemoteHandshake() {
        return handshake;
    }
}
