package com.xk72.proxy.http;

import com.xk72.proxy.Fields;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP/1 header block: the request or status line, then the fields.
 */
public class HttpFields extends Fields {

    private static final long serialVersionUID = 1L;

    private String firstLine;
    /**
     * Zero until set by whatever read the header block.
     */
    private long rawSize;
    private long receiveTime;

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    /**
     * The size of the header block as it was read, in bytes.
     */
    public long getRawSize() {
        return rawSize;
    }

    public void setRawSize(long rawSize) {
        this.rawSize = rawSize;
    }

    /**
     * When the first byte of the header block arrived, in milliseconds.
     */
    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    @Override
    public boolean isEmpty() {
        // Empty only with no first line and no fields; a status or request line alone makes the
        // block non-empty.
        return firstLine == null && super.isEmpty();
    }

    /**
     * Makes the request line, "GET /a HTTP/1.1"; with absolute the target is the whole URL, as
     * sent to a proxy.
     */
    public void setRequestFields(String method, String protocol, String host, int port, String file, String protocolVersion, boolean absolute) {
        firstLine = method + " " + (absolute ? protocol + "://" + host + (port < 0 ? "" : ":" + port) + file : file) + " " + protocolVersion;
    }

    public void setHost(String host) {
        setField("Host", host);
    }

    /**
     * Replaces the fields of the name with one of the value.
     */
    public void setField(String name, String value) {
        // Every field of the name is removed first, so repeated fields collapse into one.
        removeField(name);
        addField(name, value);
    }

    public String getRequestMethod() throws HttpFieldsException {
        return requestLinePart(0);
    }

    /**
     * The target of a request line: an absolute URL, a path, or host:port for CONNECT.
     */
    public String getRequestString() throws HttpFieldsException {
        return requestLinePart(1);
    }

    public String getRequestProtocolVersion() throws HttpFieldsException {
        return requestLinePart(2);
    }

    private String requestLinePart(int i) throws HttpFieldsException {
        // Runs of spaces count as one separator; a null line, or one without exactly three parts
        // ending in an HTTP/ version, throws.
        String[] parts = firstLine != null ? firstLine.trim().split(" +") : new String[0];
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new HttpFieldsException("Invalid request line: " + firstLine);
        }
        return parts[i];
    }

    /**
     * The HTTP version of a request or status line, such as 1.1; 0 if there is none.
     */
    public double getHttpVersion() {
        if (firstLine != null) {
            // The first part starting with "HTTP/" is taken: "HTTP/1.1 200 OK" gives 1.1, "HTTP/2"
            // gives 2.0, and an unparsable version gives 0.
            for (String part : firstLine.split(" ")) {
                if (part.startsWith("HTTP/")) {
                    try {
                        return Double.parseDouble(part.substring(5));
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The status code of a response header.
     */
    public int getResponseStatus() throws HttpFieldsException {
        return new StatusLine(firstLine).getStatusCode();
    }

    @Override
    protected void writeFirstLine(ByteArrayOutputStream out) throws IOException {
        // With no first line only the fields are written.
        if (firstLine != null) {
            out.write((firstLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
