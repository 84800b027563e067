package com.xk72.proxy.ssl;

import com.xk72.charles.ssl.SSLManager;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.TlsHandshake;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * The HTTP handler with SSL proxying: while it is on, the TLS of a CONNECT tunnel ends at the
 * proxy, which talks TLS to the server on the client's behalf and serves the client as the
 * server, so the requests inside are seen and recorded.
 */
public class SslProxyHandler extends HttpProxyHandler {

    private final SSLManager sslManager;

    public SslProxyHandler(com.xk72.proxy.core.ProxyServer server, Connection.Route route, SSLManager sslManager) {
        super(server, route);
        this.sslManager = sslManager;
    }

    /**
     * Reads the client's TLS hello and leaves it unread. A tunnel that does not start with TLS
     * gives a plain handshake.
     */
    @Override
    public TlsHandshake readClientHandshake(ProxyEvent event, com.xk72.proxy.ClientConnection clientConn) throws IOException {
        // With decryption off, the tunnel is handled as the plain HTTP handler handles it.
        if (!owningServer.getConfig().isDecryptSSL()) {
            return super.readClientHandshake(event, clientConn);
        }
        com.xk72.proxy.io.HttpInputStream in = clientConn.getInput();
        // A TLS record header is the content type, two version bytes and a two-byte length. 0x16
        // is the handshake type.
        byte[] header = in.readNBytes(5);
        if (header.length == 0) {
            throw new EOFException("Connection closed before the TLS hello");
        }
        // A short or non-TLS start is pushed back, so the tunnel carries those bytes as they came.
        if (header.length < 5 || header[0] != 0x16) {
            in.unread(header);
            TlsHandshake plain = new TlsHandshake();
            plain.setPlain(true);
            return plain;
        }
        // The length is big-endian: bytes 0x02 0x00 give a 512-byte record. Only this first record
        // is parsed.
        byte[] record = in.readNBytes(((header[3] & 0xff) << 8) | (header[4] & 0xff));
        // The record is pushed back before the header, so that reading again gives the header
        // first.
        in.unread(record);
        in.unread(header);
        try {
            // A buffer underflow or bad position while parsing gives a handshake with no server
            // name or protocols.
            return parseClientHello(ByteBuffer.wrap(record));
        } catch (RuntimeException e) {
            // a hello that can't be read is left for the TLS handshake to refuse
            return new TlsHandshake();
        }
    }

    /**
     * Reads the server name and the ALPN protocols from a ClientHello handshake message.
     */
    private static TlsHandshake parseClientHello(ByteBuffer hello) {
        String serverName = null;
        List<String> alpn = null;
        // That is 38 bytes: a 4-byte handshake header (type and 3-byte length), a 2-byte version
        // and a 32-byte random.
        hello.position(4 + 2 + 32); // handshake header, version, random
        skip(hello, hello.get() & 0xff); // session id
        skip(hello, hello.getShort() & 0xffff); // cipher suites
        skip(hello, hello.get() & 0xff); // compression methods
        // A hello may end without an extensions block.
        if (hello.remaining() >= 2) {
            int end = (hello.getShort() & 0xffff) + hello.position();
            while (hello.position() < end) {
                int type = hello.getShort() & 0xffff;
                int length = hello.getShort() & 0xffff;
                // The end of the extension is taken before its body is read, so each extension is
                // left at its declared length whatever was read of it.
                int next = hello.position() + length;
                // Type 0 is server_name. Only the first entry is read, and only if its name type
                // is 0 (host_name).
                if (type == 0) {
                    hello.getShort(); // list length
                    if (hello.get() == 0) {
                        serverName = string(hello, hello.getShort() & 0xffff);
                    }
                } else if (type == 16) {
                    alpn = new ArrayList<>();
                    int listEnd = (hello.getShort() & 0xffff) + hello.position();
                    while (hello.position() < listEnd) {
                        alpn.add(string(hello, hello.get() & 0xff));
                    }
                }
                hello.position(next);
            }
        }
        return new TlsHandshake(serverName, alpn);
    }

    private static void skip(ByteBuffer buffer, int count) {
        buffer.position(buffer.position() + count);
    }

    private static String string(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Serves the client over TLS with a certificate for the host, agreeing the protocol that the
     * server chose.
     */
    @Override
    public com.xk72.proxy.ClientConnection secureClient(ConnectRemoteConnection remote, ProxyEvent event, com.xk72.proxy.ClientConnection clientConnection, Connection connection)
            throws IOException {
        // A remote without TLS, or a plain tunnel, leaves the client connection as it is.
        if (!(remote instanceof SslRemoteConnection) || remote.getRemoteHandshake().isPlain()) {
            return clientConnection;
        }
        // The certificate is for the name the client sent in its hello, or else for the event's
        // host.
        String host = remote.getRemoteHandshake().getServerName() != null ? remote.getRemoteHandshake().getServerName() : event.getHost();
        String agreed = ((SslRemoteConnection) remote).getApplicationProtocol();
        SSLSocket ssl;
        try {
            com.xk72.proxy.io.HttpInputStream in = clientConnection.getInput();
            // the hello has been read ahead, so it is handed to the TLS socket with the rest read
            byte[] consumed = in.readNBytes(in.available());
            ssl = (SSLSocket) sslManager.getServerContext(host).getSocketFactory()
                    .createSocket(clientConnection.getSocket(), new ByteArrayInputStream(consumed), true);
        } catch (GeneralSecurityException e) {
            throw new SSLException("No certificate for " + host, e);
        }
        ssl.setUseClientMode(false);
        // The client gets the server's protocol if the client offered it, else http/1.1 if
        // offered. Null goes on without ALPN, so both sides stay on one protocol.
        ssl.setHandshakeApplicationProtocolSelector((socket, offered) -> agreed != null && offered.contains(agreed) ? agreed
                : offered.contains("http/1.1") ? "http/1.1" : null);
        long start = System.currentTimeMillis();
        ssl.startHandshake();
        // This is the time in milliseconds, narrowed to an int.
        event.setClientSslDuration((int) (System.currentTimeMillis() - start));
        return new SslClientConnection(owningServer, ssl);
    }
}
