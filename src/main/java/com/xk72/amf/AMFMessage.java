/*
 * Holds one decoded remoting message. AMF0Reader.readMessage creates it with the version, then
 * appends each header and body in the order they were read.
 */
package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * A remoting message (application/x-amf): the version, the headers and the bodies.
 */
public class AMFMessage {

    private final int version;
    private final List<AMFHeaderPart> header = new ArrayList<>();
    private final List<AMFBodyPart> body = new ArrayList<>();

    public AMFMessage(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public List<AMFHeaderPart> getHeader() {
        return header;
    }

    public List<AMFBodyPart> getBody() {
        return body;
    }

    @Override
    public String toString() {
        // A fixed label, so it never shows the version or the number of parts.
        return "Message";
    }
}
