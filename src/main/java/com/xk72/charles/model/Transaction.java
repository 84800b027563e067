/*
 * Holds one recorded HTTP exchange as a node of the session tree: the URL parts, header fields,
 * bodies, timings, byte counts and connection details. Plain accessors hold the raw data. Derived
 * methods build the URL from protocol, host, port, path and query, and undo each Content-Encoding
 * on the bodies on demand without changing the stored bytes. They also total handshake, header and
 * body sizes and turn begin and end times into Flows. clone copies every field of this class by
 * reflection, then gives the copy its own serialized copies of both header objects. Changes to the
 * fields fire no events by themselves; fireChanged has to be called to tell listeners.
 */
package com.xk72.charles.model;

import com.xk72.common.net.Location;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * One recorded exchange: the request, the response, and how and when they went.
 */
public class Transaction extends ModelNode implements TimedLocatable {

    private static final long serialVersionUID = 1L;

    private ProxyEventStatus status;
    private String method;
    private String protocolVersion;
    private String protocol;
    private String host;
    private int port = -1;
    private int actualPort = -1;
    private String path;
    private String query;
    private InetAddress remoteAddress;
    private InetAddress clientAddress;
    private int clientPort = -1;
    private Date startTime;
    private Date requestBeginTime;
    private Date requestCompleteTime;
    private Date responseBeginTime;
    private Date endTime;
    private int dnsDuration;
    private int connectDuration;
    private int sslDuration;
    private int requestHeaderSize;
    private int responseHeaderSize;
    private int requestHandshakeSize;
    private int responseHandshakeSize;
    private long requestSize;
    private long responseSize;
    private Exception exception;
    private boolean requestBodyDecoded;
    private boolean responseBodyDecoded;
    private Fields requestHeader;
    private Fields responseHeader;
    private byte[] requestBody;
    private byte[] responseBody;
    /**
     * Boolean rather than boolean, so each of these can also be null as well as true or false.
     */
    private Boolean tunnel;
    private Boolean keptAlive;
    private Boolean webSocket;
    /**
     * A copy-on-write list lets readers iterate while messages are appended without a
     * ConcurrentModificationException; each append copies the backing array.
     */
    private List<WebSocketMessage> webSocketMessages = new CopyOnWriteArrayList<>();
    private String sslProtocol;
    private String cipherSuite;
    private String alpnProtocol;
    private String notes;

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Reads a status as written for a person, such as "Complete".
     */
    public static ProxyEventStatus parseStatus(String status) {
        // Trims and upper-cases with Locale.ROOT so case mapping does not depend on the default
        // locale, e.g. " complete " becomes COMPLETE. A text that names no constant makes valueOf
        // throw IllegalArgumentException.
        return ProxyEventStatus.valueOf(status.trim().toUpperCase(Locale.ROOT));
    }

    public ProxyEventStatus getStatus() { return status; }
    public void setStatus(ProxyEventStatus status) { this.status = status; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    /**
     * The port of the URL, or -1 for the scheme's default port.
     */
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getActualPort() { return actualPort; }
    public void setActualPort(int actualPort) { this.actualPort = actualPort; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public InetAddress getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(InetAddress remoteAddress) { this.remoteAddress = remoteAddress; }
    public InetAddress getClientAddress() { return clientAddress; }
    public void setClientAddress(InetAddress clientAddress) { this.clientAddress = clientAddress; }
    public int getClientPort() { return clientPort; }
    public void setClientPort(int clientPort) { this.clientPort = clientPort; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getRequestBeginTime() { return requestBeginTime; }
    public void setRequestBeginTime(Date requestBeginTime) { this.requestBeginTime = requestBeginTime; }
    public Date getRequestCompleteTime() { return requestCompleteTime; }
    public void setRequestCompleteTime(Date requestCompleteTime) { this.requestCompleteTime = requestCompleteTime; }
    public Date getResponseBeginTime() { return responseBeginTime; }
    public void setResponseBeginTime(Date responseBeginTime) { this.responseBeginTime = responseBeginTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public int getDnsDuration() { return dnsDuration; }
    public void setDnsDuration(int dnsDuration) { this.dnsDuration = dnsDuration; }
    public int getConnectDuration() { return connectDuration; }
    public void setConnectDuration(int connectDuration) { this.connectDuration = connectDuration; }
    public int getSslDuration() { return sslDuration; }
    public void setSslDuration(int sslDuration) { this.sslDuration = sslDuration; }
    public int getRequestHeaderSize() { return requestHeaderSize; }
    public void setRequestHeaderSize(int requestHeaderSize) { this.requestHeaderSize = requestHeaderSize; }
    public int getResponseHeaderSize() { return responseHeaderSize; }
    public void setResponseHeaderSize(int responseHeaderSize) { this.responseHeaderSize = responseHeaderSize; }
    public int getRequestHandshakeSize() { return requestHandshakeSize; }
    public void setRequestHandshakeSize(int requestHandshakeSize) { this.requestHandshakeSize = requestHandshakeSize; }
    public int getResponseHandshakeSize() { return responseHandshakeSize; }
    public void setResponseHandshakeSize(int responseHandshakeSize) { this.responseHandshakeSize = responseHandshakeSize; }

    /**
     * The size of the request body as sent.
     */
    public long getRequestSize() { return requestSize; }
    public void setRequestSize(long requestSize) { this.requestSize = requestSize; }
    public long getResponseSize() { return responseSize; }
    public void setResponseSize(long responseSize) { this.responseSize = responseSize; }
    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }
    public boolean isRequestBodyDecoded() { return requestBodyDecoded; }
    public void setRequestBodyDecoded(boolean requestBodyDecoded) { this.requestBodyDecoded = requestBodyDecoded; }
    public boolean isResponseBodyDecoded() { return responseBodyDecoded; }
    public void setResponseBodyDecoded(boolean responseBodyDecoded) { this.responseBodyDecoded = responseBodyDecoded; }
    public Fields getRequestHeader() { return requestHeader; }
    public void setRequestHeader(Fields requestHeader) { this.requestHeader = requestHeader; }
    public Fields getResponseHeader() { return responseHeader; }
    public void setResponseHeader(Fields responseHeader) { this.responseHeader = responseHeader; }
    public byte[] getRequestBody() { return requestBody; }
    public void setRequestBody(byte[] requestBody) { this.requestBody = requestBody; }
    public byte[] getResponseBody() { return responseBody; }
    public void setResponseBody(byte[] responseBody) { this.responseBody = responseBody; }
    public Boolean getTunnel() { return tunnel; }
    public void setTunnel(Boolean tunnel) { this.tunnel = tunnel; }
    public Boolean getKeptAlive() { return keptAlive; }
    public void setKeptAlive(Boolean keptAlive) { this.keptAlive = keptAlive; }
    public Boolean getWebSocket() { return webSocket; }
    public void setWebSocket(Boolean webSocket) { this.webSocket = webSocket; }

    /**
     * The messages of a WebSocket in the order they passed, both ways; the proxy adds to it while
     * the connection is open.
     */
    public List<WebSocketMessage> getWebSocketMessages() { return webSocketMessages; }
    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }
    public String getCipherSuite() { return cipherSuite; }
    public void setCipherSuite(String cipherSuite) { this.cipherSuite = cipherSuite; }
    public String getAlpnProtocol() { return alpnProtocol; }
    public void setAlpnProtocol(String alpnProtocol) { this.alpnProtocol = alpnProtocol; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    /**
     * The path and query of the URL.
     */
    public String getFile() {
        if (path == null) {
            return null;
        }
        // An empty query still keeps the "?": path "/a" with query "" gives "/a?", while a null
        // query gives "/a".
        return query != null ? path + "?" + query : path;
    }

    /**
     * Sets the path and the query from a file such as "/a/b?c=1".
     */
    public void setFile(String file) {
        // Only the first '?' splits, so "/a?b?c" gives path "/a" and query "b?c". With no '?', the
        // query becomes null, unlike "/a?", which gives "".
        int q = file.indexOf('?');
        path = q >= 0 ? file.substring(0, q) : file;
        query = q >= 0 ? file.substring(q + 1) : null;
    }

    /**
     * Sets the protocol, host, port, path and query from the URL.
     */
    public void setURL(java.net.URL url) {
        protocol = url.getProtocol();
        host = url.getHost();
        // URL.getPort gives -1 when the URL names no port, which matches the -1 default of this
        // field. Fields other than these five stay unchanged.
        port = url.getPort();
        path = url.getPath();
        query = url.getQuery();
    }

    /**
     * The last segment of the path: "c.html" for "/a/b/c.html", "" for a directory such as
     * "/a/b/", null while there is no path.
     */
    public String getFileName() {
        if (path == null) {
            return null;
        }
        // With no '/' in the path, lastIndexOf gives -1 and the whole path is returned, so
        // "c.html" stays "c.html".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The status code of the response, or 0 if there is none.
     */
    public int getResponseStatus() {
        // Only HttpFields carry a status line; any other Fields type, or a failure to read the
        // status, gives 0.
        if (responseHeader instanceof HttpFields) {
            try {
                return ((HttpFields) responseHeader).getResponseStatus();
            } catch (Exception e) {
                // not a status line: no status
            }
        }
        return 0;
    }

    public String getRequestContentEncoding() {
        return requestHeader != null ? requestHeader.getField("Content-Encoding") : null;
    }

    public String getResponseContentEncoding() {
        return responseHeader != null ? responseHeader.getField("Content-Encoding") : null;
    }

    public boolean isRequestBodyEncoded() {
        return isEncoded(getRequestContentEncoding());
    }

    public boolean isResponseBodyEncoded() {
        return isEncoded(getResponseContentEncoding());
    }

    /**
     * The request body with its Content-Encoding undone.
     */
    public byte[] getDecodedRequestBody() throws IOException {
        return decode(requestBody, getRequestContentEncoding());
    }

    public byte[] getDecodedResponseBody() throws IOException {
        return decode(responseBody, getResponseContentEncoding());
    }

    public boolean hasResponseBody() {
        return responseBody != null && responseBody.length > 0;
    }

    /**
     * The length of the response body with its Content-Encoding undone; the recorded length if it
     * can't be undone.
     */
    public long getDecodedResponseSize() {
        try {
            byte[] decoded = getDecodedResponseBody();
            // A null body counts as 0 bytes.
            return decoded != null ? decoded.length : 0;
        } catch (IOException e) {
            return responseSize;
        }
    }

    /**
     * The response body as text in the charset of its Content-Type, or null if there is none or its
     * Content-Encoding can't be undone.
     */
    public String getDecodedResponseBodyAsString() {
        try {
            byte[] decoded = getDecodedResponseBody();
            return decoded != null ? com.xk72.proxy.lib.ContentTypes.decodeText(com.xk72.proxy.lib.ContentTypes.getCharset(responseHeader), decoded) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isEncoded(String contentEncoding) {
        // Blank, null or "identity" in any case counts as not encoded, so "gzip" is encoded but "
        // Identity " is not.
        return contentEncoding != null && !contentEncoding.trim().isEmpty() && !contentEncoding.trim().equalsIgnoreCase("identity");
    }

    private static byte[] decode(byte[] body, String contentEncoding) throws IOException {
        // The stored array itself is returned, not a copy, when there is nothing to undo.
        if (body == null || !isEncoded(contentEncoding)) {
            return body;
        }
        // For example, "gzip, deflate" splits into "gzip" and " deflate"; the loop inflates first,
        // then gunzips the result.
        String[] codings = contentEncoding.split(",");
        // the codings were applied in the order listed, so they are undone from the last
        for (int i = codings.length - 1; i >= 0; i--) {
            String coding = codings[i].trim().toLowerCase(Locale.ROOT);
            InputStream in;
            if (coding.equals("gzip") || coding.equals("x-gzip")) {
                in = new GZIPInputStream(new ByteArrayInputStream(body));
            } else if (coding.equals("deflate")) {
                // zlib-wrapped as the specification says, or raw deflate as some servers send
                boolean zlib = body.length > 1 && (body[0] & 0x0f) == 8 && ((body[0] & 0xff) << 8 | (body[1] & 0xff)) % 31 == 0;
                in = new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(!zlib));
            } else if (coding.equals("identity") || coding.isEmpty()) {
                // An "identity" or empty entry within a list, as in "gzip, identity", is skipped
                // and the body passes on unchanged.
                continue;
            } else {
                // Any other coding, such as "br", stops decoding. getDecodedResponseSize then
                // falls back to the recorded size, and getDecodedResponseBodyAsString to null.
                throw new IOException("Unsupported Content-Encoding: " + coding);
            }
            // Each stage reads the whole output of the previous one, and the stream is closed
            // after each stage.
            try (InputStream decoder = in) {
                body = decoder.readAllBytes();
            }
        }
        return body;
    }

    /**
     * Tells the listeners of this transaction, and the descendant listeners above it, that it
     * changed.
     */
    public void fireChanged() {
        // The event's source and subject are both this transaction.
        fireModelListenerModelChanged(new ModelEvent(this));
    }

    /**
     * A copy outside the session, with its own copies of the header fields, so that editing the
     * copy leaves this transaction as it is.
     */
    @Override
    public Object clone() {
        // Only fields declared in Transaction are copied, so the copy starts with no parent,
        // children, listeners or properties from ModelNode.
        Transaction copy = new Transaction();
        try {
            for (java.lang.reflect.Field field : Transaction.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    // References are copied as they are, so the body arrays, Dates, addresses and
                    // WebSocket message list are shared with this transaction.
                    field.set(copy, field.get(this));
                }
            }
            // The header fields are replaced by deep copies, so editing the copy's headers leaves
            // this transaction's headers unchanged.
            copy.requestHeader = copyOf(requestHeader);
            copy.responseHeader = copyOf(responseHeader);
        } catch (IllegalAccessException | IOException | ClassNotFoundException e) {
            // Checked failures from reflection or serialization become an unchecked exception,
            // since clone declares none.
            throw new IllegalStateException(e);
        }
        return copy;
    }

    /**
     * Makes a deep copy by a serialization round trip, so Fields and all it holds must be
     * Serializable; otherwise a NotSerializableException, an IOException, surfaces from clone.
     */
    private static Fields copyOf(Fields fields) throws IOException, ClassNotFoundException {
        if (fields == null) {
            return null;
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(fields);
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Fields) in.readObject();
        }
    }

    @Override
    public String toUrlString() {
        StringBuilder url = new StringBuilder();
        url.append(protocol).append("://").append(host);
        if (port != -1) {
            url.append(':').append(port);
        }
        // Without a path, the query is left out too, since getFile gives null.
        if (path != null) {
            url.append(getFile());
        }
        return url.toString();
    }

    @Override
    public String toString() {
        return toUrlString();
    }

    @Override
    public Location toLocation() {
        return new Location(toUrlString());
    }

    @Override
    public Date getEarliestStartTime() {
        return startTime;
    }

    @Override
    public Date getLatestTime() {
        // Falls back to the start time while the end is unknown.
        return endTime != null ? endTime : startTime;
    }

    @Override
    public long getTotalRequestSize() {
        // The int sizes widen to long, so the sum does not overflow int.
        return requestHandshakeSize + requestHeaderSize + requestSize;
    }

    @Override
    public long getTotalResponseSize() {
        return responseHandshakeSize + responseHeaderSize + responseSize;
    }

    @Override
    public long getTotalSize() {
        return getTotalRequestSize() + getTotalResponseSize();
    }

    @Override
    public long getHandshakeSize() {
        return requestHandshakeSize + responseHandshakeSize;
    }

    /**
     * Milliseconds from start to end, or -1 while either is unknown.
     */
    @Override
    public long getDuration() {
        // For example, a start of 1000 ms and an end of 1250 ms give 250.
        return startTime != null && endTime != null ? endTime.getTime() - startTime.getTime() : -1;
    }

    /**
     * The request's bytes from the request's begin to its completion.
     */
    public Flow getRequestFlow() {
        // The begin falls back to startTime, but the Flow stays empty while requestCompleteTime is
        // null. A begin of 1000 with completion at 1250 gives one record from 1000 to 1249.
        return new Flow(getTotalRequestSize(), requestBeginTime != null ? requestBeginTime : startTime, requestCompleteTime);
    }

    /**
     * The response's bytes from the response's begin to the end.
     */
    public Flow getResponseFlow() {
        // No fallback here: the Flow stays empty until both the response begin and the end time
        // are known.
        return new Flow(getTotalResponseSize(), responseBeginTime, endTime);
    }
}
