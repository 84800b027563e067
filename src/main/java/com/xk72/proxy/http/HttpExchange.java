package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * One HTTP/1 exchange through the proxy: the client's request goes to the remote and the answer
 * back to the client, and both are recorded on the event.
 */
public class HttpExchange {

    /** The client connection may carry another request. */
    static final int KEEP_ALIVE = 1;
    /** The client connection must close; a tunnel ends. */
    static final int CLOSE = 2;

    /**
     * Receives every listener notification for this exchange.
     */
    private final com.xk72.proxy.core.ProxyServer server;
    private final ProxyEvent event;
    private final com.xk72.proxy.ClientConnection client;
    private final com.xk72.proxy.RemoteConnection remote;
    private final boolean persistent;
    /**
     * Only relayResponse changes this, so an exchange whose response is never relayed reports
     * CLOSE.
     */
    private int keepAlive = CLOSE;

    public HttpExchange(com.xk72.proxy.core.ProxyServer server, ProxyEvent event, com.xk72.proxy.ClientConnection client, com.xk72.proxy.RemoteConnection remote,
            boolean persistent, boolean secure) {
        this.server = server;
        this.event = event;
        this.client = client;
        this.remote = remote;
        this.persistent = persistent;
    }

    /**
     * Relays the request and its response.
     *
     * @return KEEP_ALIVE if the client connection may carry another request, CLOSE if it must close
     */
    public int relayExchange() throws IOException {
        HttpFields request = (HttpFields) event.getRequestHeader();
        if ("100-continue".equalsIgnoreCase(request.getField("Expect"))) {
            // the whole body is read before it is sent, so the client is told to send it now
            client.getOutput().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.getOutput().flush();
        }
        // The whole request body is read into memory before anything goes to the remote, so
        // listeners can see and change it first.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        copyBody(client.getInput(), null, request, false, received);
        byte[] body = receivedRequest(server, event, request, received.toByteArray());

        HttpFields response;
        try {
            response = send(request, body);
        } catch (EOFException | SocketException e) {
            // A retry is made only for a reused connection of the plain kind; a failure on a fresh
            // connection means the server really gave no answer.
            if (!event.getKeptAlive() || !(remote instanceof PlainRemoteConnection)) {
                throw new RemoteServerClosedConnectionException("The remote server closed the connection without a response");
            }
            // the kept-alive connection had been closed by the server: try once on a new one
            ((PlainRemoteConnection) remote).disconnect();
            remote.connect(event);
            response = send(request, body);
        }
        // The header size is narrowed to int, which is what the event takes.
        relayResponse(request, response, response.getReceiveTime(), (int) response.getRawSize(), true);
        return keepAlive;
    }

    /**
     * Sends a WebSocket upgrade request and reads the answer.
     */
    public UpgradeResponse relayUpgrade(HttpFields request) throws IOException {
        server.fireReceivedRequest(event);
        // An upgrade request is sent with no body.
        HttpFields response = send(request, new byte[0]);
        // Only a 101 is recorded here; any other status is recorded when the caller hands it to
        // relayResponse.
        if (status(response) == 101) {
            record(response, response.getReceiveTime(), (int) response.getRawSize());
        }
        return new UpgradeResponse(response, response.getReceiveTime(), (int) response.getRawSize());
    }

    /**
     * Records the response, passes it and its body to the client, and ends the transaction.
     *
     * @param keepClient false if the client connection closes after this response whatever it says
     */
    public void relayResponse(HttpFields request, HttpFields response, long receiveTime, int rawSize, boolean keepClient) throws IOException {
        record(response, receiveTime, rawSize);
        server.fireReceivedResponseHeader(event);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean delimited = true;
        int status = status(response);
        // HEAD, 1xx, 204 and 304 answers carry no body by HTTP rules; reading one would block or
        // eat the next response.
        boolean hasBody = !"HEAD".equals(event.getMethod()) && status / 100 != 1 && status != 204 && status != 304;
        boolean buffered = hasBody && event.isBufferResponseBody();
        if (buffered) {
            // a listener asked for the whole body before the client gets any of it, and may change it
            delimited = copyBody(remote.getInput(), null, response, true, body);
            // The header is written only after the listeners run, so its Content-Length matches
            // the body they may have replaced.
            byte[] out = receivedResponse(server, event, response, body.toByteArray());
            client.getOutput().writeHeader(response, true);
            client.getOutput().write(out);
            // The record keeps what the client was sent, not what the remote sent.
            body.reset();
            body.write(out);
        } else {
            client.getOutput().writeHeader(response, true);
            if (hasBody) {
                delimited = copyBody(remote.getInput(), client.getOutput(), response, true, body);
            }
            // On the streamed path the buffer is set after the client already has the bytes;
            // listeners only observe it.
            event.setReceivingBuffer(body.toByteArray());
            event.setReceivingBufferLength(body.size());
        }
        client.getOutput().flush();
        // An empty body is stored as null, while the size still reads 0.
        event.setResponseBody(body.size() > 0 ? body.toByteArray() : null);
        event.setResponseSize(body.size());
        event.setEndTime(new Date());
        event.setStatus(ProxyEventStatus.COMPLETE);

        // The remote is dropped if it isn't persistent, its body ran to end of stream, or its
        // response refused keep-alive.
        if (!persistent || !delimited || !keepAlive(response)) {
            if (remote instanceof PlainRemoteConnection) {
                ((PlainRemoteConnection) remote).setPersistent(false);
                ((PlainRemoteConnection) remote).disconnect();
            }
        }
        // The client side depends on the request's headers and on framing; the response's
        // Connection header decides only the remote.
        keepAlive = keepClient && delimited && keepAlive(request) ? KEEP_ALIVE : CLOSE;
        // The buffered path already fired fireReceivedResponse inside receivedResponse, so it
        // fires once per response either way.
        if (!buffered) {
            server.fireReceivedResponse(event);
        }
        server.fireRequestComplete(event);
    }

    /**
     * The listeners see the whole request before it is sent: they may change its body, or stop it.
     *
     * @return the body to send; the request's length matches it
     */
    public static byte[] receivedRequest(com.xk72.proxy.core.ProxyServer server, ProxyEvent event, HttpFields request, byte[] received)
            throws com.xk72.throttle.ProxyAbortIOException {
        event.setReceivingBuffer(received);
        event.setReceivingBufferLength(received.length);
        server.fireReceivedRequest(event);
        if (event.getAbortReason() != null) {
            throw new com.xk72.throttle.ProxyAbortIOException(event.getAbortReason());
        }
        // Listeners may replace the buffer or shorten its length; only the first
        // getReceivingBufferLength bytes are sent.
        byte[] body = Arrays.copyOf(event.getReceivingBuffer(), event.getReceivingBufferLength());
        // A chunked request keeps its framing because send re-chunks it, so only a fixed-length
        // request needs its Content-Length rewritten.
        if (!Arrays.equals(body, received) && !isChunked(request)) {
            setContentLength(request, body.length);
        }
        event.setRequestBody(body.length > 0 ? body : null);
        event.setRequestSize(body.length);
        return body;
    }

    /**
     * The listeners see the whole response body, decoded if they asked, before the client gets
     * any of it, and may change it.
     *
     * @return the body to send; the response's length matches it
     */
    public static byte[] receivedResponse(com.xk72.proxy.core.ProxyServer server, ProxyEvent event, HttpFields response, byte[] received) {
        // The event holds the body as received before any decoding is tried.
        event.setResponseBody(received);
        if (event.isWantResponseBodyDecoded() && event.isResponseBodyEncoded()) {
            try {
                received = event.getDecodedResponseBody();
                // Content-Encoding goes only after decoding succeeded, so the header always
                // matches the bytes listeners get.
                response.removeField("Content-Encoding");
            } catch (IOException e) {
                // an encoding that can't be undone: the listeners get the body as it came
            }
        }
        event.setReceivingBuffer(received);
        event.setReceivingBufferLength(received.length);
        server.fireReceivedResponse(event);
        byte[] out = Arrays.copyOf(event.getReceivingBuffer(), event.getReceivingBufferLength());
        // The buffered body is written in one piece with no chunk framing, so Transfer-Encoding
        // must go and Content-Length must be exact.
        response.removeField("Transfer-Encoding");
        setContentLength(response, out.length);
        return out;
    }

    private void record(HttpFields response, long receiveTime, int rawSize) {
        event.setResponseBeginTime(new Date(receiveTime));
        event.setResponseHeader(response);
        event.setResponseHeaderSize(rawSize);
    }

    /**
     * Sends the request to the remote and reads the response header, passing over interim 1xx
     * answers but 101.
     */
    private HttpFields send(HttpFields request, byte[] body) throws IOException {
        HttpFields out = new HttpFields();
        // Through an upstream proxy the request line needs the absolute URL; a direct server gets
        // only the path.
        boolean absolute = remote instanceof PlainRemoteConnection && ((PlainRemoteConnection) remote).isViaProxy();
        out.setFirstLine(event.getMethod() + " " + (absolute ? event.toUrlString() : event.getFile()) + " " + event.getProtocolVersion());
        for (int i = 0; i < request.getFieldCount(); i++) {
            String name = request.getFieldName(i);
            // Expect is dropped because the 100 Continue was answered locally and the body follows
            // the header at once.
            if (!name.equalsIgnoreCase("Proxy-Connection") && !name.equalsIgnoreCase("Expect")) {
                out.addField(name, request.getFieldValue(i));
            }
        }
        event.setRequestBeginTime(new Date());
        OutputStream remoteOut = remote.getOutput();
        remoteOut.write(out.toByteArray());
        if (isChunked(request)) {
            // An empty body sends only the terminator; a 300-byte body goes as "12c\r\n", the
            // bytes, "\r\n", then "0\r\n\r\n".
            if (body.length > 0) {
                remoteOut.write((Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                remoteOut.write(body);
                remoteOut.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            remoteOut.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            remoteOut.write(body);
        }
        remoteOut.flush();
        event.setRequestCompleteTime(new Date());

        com.xk72.proxy.io.HttpInputStream remoteIn = remote.getInput();
        HttpFields response;
        do {
            // Cleared before every header, interim ones included, so the receive time recorded is
            // that of the final response.
            remoteIn.forgetReceiveTime();
            response = remoteIn.readHeader(false);
            // An empty header block means nothing parseable arrived from the remote.
            if (response.isEmpty()) {
                throw new IOException("The remote server's answer is not HTTP");
            }
        } while (status(response) / 100 == 1 && status(response) != 101);
        return response;
    }

    private static int status(HttpFields response) throws IOException {
        try {
            // A status line that can't be parsed becomes an IOException so the callers need handle
            // only one exception type.
            return response.getResponseStatus();
        } catch (HttpFieldsException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static void setContentLength(HttpFields fields, int length) {
        fields.removeField("Content-Length");
        fields.addField("Content-Length", String.valueOf(length));
    }

    private static boolean isChunked(HttpFields fields) {
        String encoding = fields.getField("Transfer-Encoding");
        // A substring test, so a value such as "gzip, chunked" also counts as chunked.
        return encoding != null && encoding.toLowerCase().contains("chunked");
    }

    /**
     * Whether the connection may carry another exchange after this message.
     */
    private static boolean keepAlive(HttpFields fields) {
        String connection = fields.getField("Connection");
        String proxyConnection = fields.getField("Proxy-Connection");
        // "close" in either header wins; otherwise HTTP/1.1 keeps alive by default and older
        // versions only on an explicit keep-alive.
        if ("close".equalsIgnoreCase(connection) || "close".equalsIgnoreCase(proxyConnection)) {
            return false;
        }
        return fields.getHttpVersion() >= 1.1 || "keep-alive".equalsIgnoreCase(connection) || "keep-alive".equalsIgnoreCase(proxyConnection);
    }

    /**
     * Reads a message body, framed as its header says, into the record and, unless out is null,
     * passes it on in the same framing.
     *
     * @param toEnd a body with neither length nor chunks runs to the end of the stream (responses)
     * @return false if the body ran to the end of the stream, so the connection can't be reused
     */
    private static boolean copyBody(com.xk72.proxy.io.HttpInputStream in, OutputStream out, HttpFields fields, boolean toEnd, ByteArrayOutputStream record)
            throws IOException {
        boolean chunked = isChunked(fields);
        long length = fields.getLongField("Content-Length");
        InputStream body = chunked ? new com.xk72.proxy.io.ChunkedInputStream(in) : in;
        // A request with neither length nor chunks has no body; it is still framed, so true is
        // returned.
        if (!chunked && length < 0 && !toEnd) {
            return true;
        }
        // Chunked or unbounded bodies read until the stream returns -1.
        long left = chunked || length < 0 ? Long.MAX_VALUE : length;
        byte[] buffer = new byte[16384];
        int n;
        // Each read is capped at what is still owed, so bytes of the next message stay unread;
        // 20000 bytes go as 16384 then 3616.
        while (left > 0 && (n = body.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
            record.write(buffer, 0, n);
            left -= n;
            if (out != null) {
                // Every read becomes its own chunk, so chunk sizes passed on can differ from those
                // received.
                if (chunked) {
                    out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                out.write(buffer, 0, n);
                if (chunked) {
                    out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                out.flush();
            }
        }
        // The terminator is written even when no data chunk was.
        if (chunked && out != null) {
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // A fixed-length body cut short by end of stream is an error, not a short body.
        if (left > 0 && !chunked && length >= 0) {
            throw new EOFException("Connection closed in a body");
        }
        // Only a body that ran to end of stream counts as undelimited.
        return chunked || length >= 0;
    }
}
