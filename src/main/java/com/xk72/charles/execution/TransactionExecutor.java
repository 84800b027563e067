/*
 * Replays a recorded transaction on its own connection and writes the result back onto the same
 * Transaction object. run clears the old response, opens the connection through open, copies the
 * connection's address, timing and TLS details onto the transaction, and then hands over to
 * sendHttp1 or sendHttp2. Those methods replace the request header with the one actually sent and
 * record sizes and times as they go. The finally block always disconnects, stamps the end time and
 * calls fireChanged, so listeners hear once per run whether it succeeded or failed.
 */
package com.xk72.charles.execution;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.PlainRemoteConnection;
import com.xk72.proxy.http2.Frame;
import com.xk72.proxy.http2.Frame.Type;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.ssl.SslRemoteConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a transaction's request to the server of its URL, itself rather than through the proxy
 * that records, and records the response on the transaction: over HTTP/2 when its protocol version
 * is HTTP/2.0 (h2 by ALPN over TLS, else with prior knowledge), otherwise over HTTP/1. The
 * transaction's listeners are told when it has changed.
 */
public class TransactionExecutor {

    private static final Logger LOG = LoggerFactory.getLogger("com.xk72.charles.execution.TransactionExecutor");

    /**
     * The HTTP/2 client connection preface, sent before the first SETTINGS frame.
     */
    private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Header blocks and bodies are cut into frames no longer than this default size, so the
     * server's limit is respected without reading its SETTINGS; for example, a 40000-byte body
     * goes out as 16384, 16384 and 7232 bytes.
     */
    private static final int MAX_FRAME = 16384;
    /**
     * END_STREAM and ACK share bit 0x1 because the meaning of a flag depends on the frame type.
     */
    private static final byte END_STREAM = 0x1, ACK = 0x1, END_HEADERS = 0x4, PADDED = 0x8, PRIORITY = 0x20;

    private final Transaction transaction;

    public TransactionExecutor(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Sends the request on a thread of its own.
     */
    public void execute() {
        // A daemon thread, so a request that hangs does not keep the JVM from exiting.
        Thread thread = new Thread(this::run, "Execute " + transaction);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends the request and records the response, or the exception that stopped it.
     */
    void run() {
        // The previous result is cleared first, so a replayed transaction never shows the old
        // response beside the new one.
        Transaction t = transaction;
        t.setStatus(ProxyEventStatus.REQUEST);
        t.setException(null);
        t.setResponseHeader(null);
        t.setResponseBody(null);
        t.setResponseSize(0);
        t.setEndTime(null);
        t.setStartTime(new Date());
        // A scratch event that open and the connection fill in with the address, timings and TLS
        // details, which are then copied onto the transaction.
        ProxyEvent target = new ProxyEvent(null);
        target.setProtocol(t.getProtocol());
        target.setHost(t.getHost());
        target.setPort(t.getPort());
        PlainRemoteConnection connection = null;
        try {
            // Inside the try, so an unknown protocol is recorded as the transaction's exception.
            target.setDefaultPort(HttpUtils.defaultPortOf(t.getProtocol()));
            boolean http2 = "HTTP/2.0".equals(t.getProtocolVersion());
            connection = open(target, http2);
            // Over plain TCP, http2 stays as chosen, meaning HTTP/2 with prior knowledge.
            if (connection instanceof SslRemoteConnection) {
                // a server that doesn't agree to h2 gets HTTP/1.1
                http2 = http2 && "h2".equals(((SslRemoteConnection) connection).getApplicationProtocol());
                t.setSslProtocol(target.getSslProtocol());
                t.setCipherSuite(target.getCipherSuite());
                t.setAlpnProtocol(target.getAlpnProtocol());
                t.setSslDuration(target.getSslDuration());
            }
            t.setRemoteAddress(target.getRemoteAddress());
            t.setActualPort(target.getActualPort());
            t.setDnsDuration(target.getDnsDuration());
            t.setConnectDuration(target.getConnectDuration());
            t.setStatus(ProxyEventStatus.CONNECTED);
            if (http2) {
                sendHttp2(connection);
            } else {
                sendHttp1(connection);
            }
            t.setStatus(ProxyEventStatus.COMPLETE);
        } catch (Exception e) {
            LOG.info("Failed to execute " + t + ": " + e);
            t.setException(e);
            t.setStatus(ProxyEventStatus.EXCEPTION);
        } finally {
            // A failure to disconnect is ignored, so the end time is still stamped and listeners
            // are still told.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (IOException e) {
                    // closed already
                }
            }
            t.setEndTime(new Date());
            t.fireChanged();
        }
    }

    private static PlainRemoteConnection open(ProxyEvent target, boolean http2) throws IOException {
        // A new default config, not the settings held by CharlesContext.
        com.xk72.proxy.core.ProxyServerConfig config = new com.xk72.proxy.core.ProxyServerConfig();
        PlainRemoteConnection connection;
        if (HttpUtils.isSecure(target.getProtocol())) {
            SslRemoteConnection ssl = new SslRemoteConnection(config);
            connection = ssl;
            ssl.setDestination(target);
            ssl.connect(target);
            // Offers exactly one ALPN protocol: "h2" when HTTP/2 is wanted, otherwise "http/1.1".
            ssl.negotiateTls(target, new com.xk72.proxy.http.TlsHandshake(null, new java.util.ArrayList<>(List.of(http2 ? "h2" : "http/1.1"))));
        } else {
            connection = new PlainRemoteConnection(config);
            connection.connect(target);
        }
        // A five-minute read timeout; a silent server then ends the run with an exception.
        connection.getSocket().setSoTimeout(300000);
        return connection;
    }

    /**
     * Writes the request line, the header fields and the body as the proxy's relay does, then reads
     * the response, passing over interim 1xx answers.
     */
    private void sendHttp1(PlainRemoteConnection connection) throws IOException, com.xk72.proxy.http.HttpFieldsException {
        Transaction t = transaction;
        byte[] body = t.getRequestBody() != null ? t.getRequestBody() : new byte[0];
        HttpFields request = new HttpFields();
        request.setFirstLine(t.getMethod() + " " + t.getFile() + " " + t.getProtocolVersion());
        com.xk72.proxy.Fields fields = t.getRequestHeader();
        for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
            String name = fields.getFieldName(i);
            // Pseudo-header names from an HTTP/2 recording are dropped, and so are the recorded
            // length fields, because the body is sent whole with a length computed afresh.
            if (!name.startsWith(":") && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")) {
                request.addField(name, fields.getFieldValue(i));
            }
        }
        // A request recorded over HTTP/2 has no Host field; one is built from host and port, e.g.
        // "example.com" and 8443 give "example.com:8443", and port -1 gives just the host.
        if (request.getField("Host") == null) {
            request.setHost(t.getHost() + (t.getPort() != -1 ? ":" + t.getPort() : ""));
        }
        // A POST with an empty recorded body sends "Content-Length: 0"; a GET, or any method whose
        // body is null, sends no length.
        if (body.length > 0 || t.getRequestBody() != null && !t.getMethod().equals("GET") && !t.getMethod().equals("HEAD")) {
            request.addField("Content-Length", String.valueOf(body.length));
        }
        t.setRequestHeader(request);
        t.setRequestHeaderSize(request.toByteArray().length);
        t.setRequestSize(body.length);
        t.setRequestBeginTime(new Date());
        connection.getOutput().writeHeader(request, false);
        connection.getOutput().write(body);
        connection.getOutput().flush();
        t.setRequestCompleteTime(new Date());

        com.xk72.proxy.io.HttpInputStream in = connection.getInput();
        HttpFields response;
        int status;
        // Reads headers until a final status: 100 followed by 200 keeps the 200. A 101 counts as
        // final.
        do {
            in.forgetReceiveTime();
            response = in.readHeader(false);
            // An empty header means no HTTP response line arrived.
            if (response.isEmpty()) {
                throw new IOException("The server's answer is not HTTP");
            }
            status = response.getResponseStatus();
        } while (status / 100 == 1 && status != 101);
        t.setResponseBeginTime(new Date(response.getReceiveTime()));
        t.setResponseHeader(response);
        t.setResponseHeaderSize((int) response.getRawSize());
        byte[] received = null;
        // HEAD, 101, 204 and 304 carry no body, so none is read.
        if (!t.getMethod().equals("HEAD") && status / 100 != 1 && status != 204 && status != 304) {
            String encoding = response.getField("Transfer-Encoding");
            long length = response.getLongField("Content-Length");
            // Chunked coding takes precedence over Content-Length, and "contains" also accepts a
            // list such as "gzip, chunked".
            if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
                received = new com.xk72.proxy.io.ChunkedInputStream(in).readAllBytes();
            } else if (length >= 0) {
                // With Content-Length 10 and only 6 bytes before the connection closes, this
                // throws EOFException.
                received = in.readNBytes((int) length);
                if (received.length < length) {
                    throw new EOFException("The connection closed in the body");
                }
            } else {
                // With neither chunked coding nor a length, the body runs until the server closes
                // the connection.
                received = in.readAllBytes();
            }
        }
        // An empty body is stored as null, with size 0.
        t.setResponseBody(received != null && received.length > 0 ? received : null);
        t.setResponseSize(received != null ? received.length : 0);
    }

    /**
     * Sends the request as stream 1 of a new HTTP/2 connection and reads its response.
     */
    private void sendHttp2(PlainRemoteConnection connection) throws IOException {
        Transaction t = transaction;
        byte[] body = t.getRequestBody() != null ? t.getRequestBody() : new byte[0];
        OutputStream out = connection.getOutput();
        Http2Fields request = new Http2Fields();
        request.setRequestFields(t.getMethod(), t.getProtocol(), t.getHost(), t.getPort(), t.getFile(), t.getProtocolVersion(), false);
        com.xk72.proxy.Fields fields = t.getRequestHeader();
        for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
            String name = fields.getFieldName(i).toLowerCase(Locale.ROOT);
            // Names are lower-cased and connection-specific fields are dropped, because HTTP/2
            // carries neither mixed-case names nor those fields.
            if (!name.startsWith(":") && !List.of("host", "connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade", "content-length").contains(name)) {
                request.addField(name, fields.getFieldValue(i));
            }
        }
        if (body.length > 0) {
            request.addField("content-length", String.valueOf(body.length));
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // A new encoder for each run, sized to the default table of a new connection, because the
        // connection carries this one request only.
        Encoder encoder = new Encoder(4096);
        for (int i = 0; i < request.getFieldCount(); i++) {
            // ISO-8859-1 maps each char to one byte.
            encoder.encodeHeader(block, request.getFieldName(i).getBytes(StandardCharsets.ISO_8859_1), request.getFieldValue(i).getBytes(StandardCharsets.ISO_8859_1), false);
        }
        t.setRequestHeader(request);
        t.setRequestHeaderSize(block.size());
        t.setRequestSize(body.length);
        t.setRequestBeginTime(new Date());
        // The preface and an empty SETTINGS frame, which keeps every default, must come before any
        // stream frame.
        out.write(PREFACE);
        write(out, new Frame(Frame.Type.SETTINGS, (byte) 0, 0, new byte[0], 0, 0));
        byte[] headerBlock = block.toByteArray();
        // The off == 0 test sends one HEADERS frame even for an empty block. A 20000-byte block
        // goes as HEADERS of 16384 bytes, then CONTINUATION of 3616 bytes carrying END_HEADERS;
        // END_STREAM goes on the first frame only when there is no body.
        for (int off = 0; off == 0 || off < headerBlock.length; off += MAX_FRAME) {
            int length = Math.min(MAX_FRAME, headerBlock.length - off);
            byte flags = (byte) ((off + length >= headerBlock.length ? END_HEADERS : 0) | (off == 0 && body.length == 0 ? END_STREAM : 0));
            write(out, new Frame(off == 0 ? Frame.Type.HEADERS : Frame.Type.CONTINUATION, flags, 1, headerBlock, off, length));
        }
        for (int off = 0; off < body.length; off += MAX_FRAME) {
            int length = Math.min(MAX_FRAME, body.length - off);
            // END_STREAM goes on the last DATA frame.
            write(out, new Frame(Frame.Type.DATA, off + length >= body.length ? END_STREAM : 0, 1, body, off, length));
        }
        out.flush();
        t.setRequestCompleteTime(new Date());

        ProxyInputStream in = new ProxyInputStream(connection.getInput());
        // One decoder for the whole connection keeps its dynamic table across header blocks.
        Decoder decoder = new Decoder(1 << 24, 4096);
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Http2Fields response = null;
        byte[] buffer = new byte[9];
        boolean ended = false;
        while (!ended) {
            Frame frame = Frame.read(in, buffer);
            byte[] bytes = frame.getBytes();
            // The payload starts after the 9-byte frame header.
            int start = 9;
            int end = bytes.length;
            // The first payload byte gives the pad length. For a 20-byte payload with pad 5, start
            // is 10 and end is 29 - 5 = 24, leaving 14 bytes.
            if ((frame.getType() == Frame.Type.HEADERS || frame.getType() == Frame.Type.DATA) && frame.hasFlag(PADDED)) {
                start++;
                end -= bytes[9] & 0xff;
            }
            // SETTINGS and PING from the server must be acknowledged; a PING is echoed with the
            // same payload.
            if (frame.getType() == Frame.Type.SETTINGS && !frame.hasFlag(ACK)) {
                write(out, new Frame(Frame.Type.SETTINGS, ACK, 0, new byte[0], 0, 0));
            } else if (frame.getType() == Frame.Type.PING && !frame.hasFlag(ACK)) {
                write(out, new Frame(Frame.Type.PING, ACK, 0, bytes, 9, frame.getPayloadLength()));
            } else if (frame.getType() == Frame.Type.GOAWAY) {
                // The GOAWAY error code follows the 4-byte last-stream id, so it is at byte 13.
                throw new IOException("The server ended the connection (GOAWAY, error " + Frame.readInt(bytes, 13) + ")");
            } else if (frame.getStreamId() == 1 && frame.getType() == Frame.Type.RST_STREAM) {
                throw new IOException("The server reset the stream (error " + Frame.readInt(bytes, 9) + ")");
            } else if (frame.getStreamId() == 1 && (frame.getType() == Frame.Type.HEADERS || frame.getType() == Frame.Type.CONTINUATION)) {
                // HEADERS with PRIORITY carry 5 priority bytes before the block fragment.
                if (frame.getType() == Frame.Type.HEADERS && frame.hasFlag(PRIORITY)) {
                    start += 5;
                }
                // Fragments collect across HEADERS and CONTINUATION frames until END_HEADERS.
                headers.write(bytes, start, end - start);
                if (frame.hasFlag(END_HEADERS)) {
                    Http2Fields fieldsRead = new Http2Fields();
                    decoder.decode(new ByteArrayInputStream(headers.toByteArray()),
                            (name, value, sensitive) -> fieldsRead.addField(new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1)));
                    decoder.endHeaderBlock();
                    headers.reset();
                    // interim 1xx answers are passed over; trailers after the body are not kept
                    if (response == null && fieldsRead.getResponseStatus() / 100 != 1) {
                        response = fieldsRead;
                        response.setReceiveTime(frame.getReceiveTime());
                        t.setResponseBeginTime(new Date(frame.getReceiveTime()));
                        // Records the payload length of the frame that ended the block.
                        t.setResponseHeaderSize(frame.getPayloadLength());
                    }
                }
                // END_STREAM on headers ends the loop only once a final response is held, as with
                // a header-only response or trailers after the body.
                ended = frame.hasFlag(END_STREAM) && response != null;
            } else if (frame.getStreamId() == 1 && frame.getType() == Frame.Type.DATA) {
                received.write(bytes, start, end - start);
                // The full payload length, padding included, is returned on stream 0 and stream 1
                // so that a body larger than the initial window keeps flowing. An empty frame is
                // skipped because an increment of zero is not allowed.
                if (frame.getPayloadLength() > 0) {
                    // the window is given back for the connection and the stream
                    byte[] increment = new byte[4];
                    Frame.writeInt(increment, 0, frame.getPayloadLength());
                    write(out, new Frame(Frame.Type.WINDOW_UPDATE, (byte) 0, 0, increment, 0, 4));
                    write(out, new Frame(Frame.Type.WINDOW_UPDATE, (byte) 0, 1, increment, 0, 4));
                }
                ended = frame.hasFlag(END_STREAM);
            }
            // Flushed on every pass so that acknowledgements and window updates reach the server
            // while it waits. Frames on other streams and frames of other types are read and
            // passed over.
            out.flush();
        }
        t.setResponseHeader(response);
        t.setResponseBody(received.size() > 0 ? received.toByteArray() : null);
        t.setResponseSize(received.size());
    }

    /**
     * Writes the whole frame without flushing; callers flush.
     */
    private static void write(OutputStream out, Frame frame) throws IOException {
        out.write(frame.getBytes());
    }
}
