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

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    /**
     * The status code of a response header.
     */
    public int getResponseStatus() throws HttpFieldsException {
        return new StatusLine(firstLine).getStatusCode();
    }

    @Override
    protected void writeFirstLine(ByteArrayOutputStream out) throws IOException {
        if (firstLine != null) {
            out.write((firstLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
