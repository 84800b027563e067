package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;

/**
 * An HTTP/2 header block. It has no first line: the pseudo-header fields (":status", ":method"...)
 * carry what it holds.
 */
public class Http2Fields extends HttpFields {

    private static final long serialVersionUID = 1L;

    @Override
    public int getResponseStatus() {
        String status = getField(":status");
        // A block without ":status", such as a request, gives 0. A value that isn't a number
        // throws NumberFormatException.
        return status != null ? Integer.parseInt(status.trim()) : 0;
    }

    /**
     * Sets the pseudo-header fields of a request; HTTP/2 has no request line.
     */
    @Override
    public void setRequestFields(String method, String protocol, String host, int port, String file, String protocolVersion, boolean absolute) {
        // HTTP/2 has no version and no absolute form, so protocolVersion and absolute go unused.
        setField(":method", method);
        setField(":scheme", protocol);
        // A negative port leaves the authority as the host alone.
        setField(":authority", host + (port < 0 ? "" : ":" + port));
        setField(":path", file);
    }

    @Override
    public void setHost(String host) {
        setField(":authority", host);
    }

    /**
     * The fields on one line, for logs.
     */
    public String getDisplayString() {
        StringBuilder display = new StringBuilder();
        for (int i = 0; i < getFieldCount(); i++) {
            display.append(i > 0 ? ", " : "").append(getFieldName(i)).append(": ").append(getFieldValue(i));
        }
        return display.toString();
    }
}
