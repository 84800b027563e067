/*
 * Holds a client's socket, with buffered HTTP input and a throttled output stream set up from the
 * server's config. It answers failed requests with an HTML error page: sendError builds the status
 * line, header fields and body, writes them, and copies them onto the ProxyEvent as that
 * transaction's response. It can then close the socket, and any IOException raised along the way
 * is dropped.
 */
package com.xk72.proxy;

import com.xk72.proxy.http.HttpFields;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A client's connection to the proxy.
 */
public class ClientConnection {

    private final Socket socket;
    private final com.xk72.proxy.io.HttpInputStream in;
    private final com.xk72.proxy.io.ThrottledOutputStream out;

    public ClientConnection(com.xk72.proxy.core.ProxyServer server, Socket socket) throws IOException {
        this.socket = socket;
        this.in = new com.xk72.proxy.io.HttpInputStream(new BufferedInputStream(socket.getInputStream()));
        // Output is buffered, so bytes reach the client only on flush, which writeError calls
        // after the body.
        this.out = new com.xk72.proxy.io.ThrottledOutputStream(new BufferedOutputStream(socket.getOutputStream()), server.getConfig());
    }

    public com.xk72.proxy.io.HttpInputStream getInput() {
        return in;
    }

    public com.xk72.proxy.io.ThrottledOutputStream getOutput() {
        return out;
    }

    public Socket getSocket() {
        return socket;
    }

    public InetAddress getAddress() {
        return socket.getInetAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    /**
     * The address of the client, for messages.
     */
    public String getAddressString() {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    /**
     * The protocol agreed with the client by ALPN; none on a plain connection.
     */
    public String getAgreedProtocol() {
        // This is always null here, since a plain socket negotiates no protocol.
        return null;
    }

    public void disconnect() throws IOException {
        socket.close();
    }

    /**
     * Answers the client with an error page, and records it as the event's response.
     *
     * @param event the transaction that failed, or null if it has already been answered
     * @param key names the error: "deny", "unknownhost", "connect", and their ".externalproxy" forms
     */
    public void sendError(ProxyEvent event, int status, String key, Exception exception, boolean sendResponse, boolean close) {
        try {
            // Only IOException is caught. The exception argument must be non-null whenever
            // sendResponse is true, because its message is read.
            writeError(event, status, key, exception, sendResponse, close);
        } catch (IOException e) {
            // the client has gone: there is nobody to tell
        }
    }

    private void writeError(ProxyEvent event, int status, String key, Exception exception, boolean sendResponse, boolean close) throws IOException {
        if (sendResponse) {
            String title = errorTitle(key);
            // A null message falls back to toString, so an exception without a message shows its
            // class name.
            String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
            // Only the message is escaped; the titles come from fixed strings.
            String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + escape(message) + "</p></body></html>\n";
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            HttpFields header = new HttpFields();
            // Every status other than 403 gets the reason "Service Unavailable"; for example, 502
            // is written as "502 Service Unavailable".
            header.setFirstLine("HTTP/1.1 " + status + " " + (status == 403 ? "Forbidden" : "Service Unavailable"));
            header.addField("Content-Type", "text/html; charset=utf-8");
            // Content-Length counts the UTF-8 bytes rather than characters, so a message with
            // non-ASCII text is measured correctly.
            header.addField("Content-Length", String.valueOf(body.length));
            header.addField("Connection", close ? "close" : "keep-alive");
            byte[] headerBytes = header.toByteArray();
            out.write(headerBytes);
            out.write(body);
            out.flush();
            // The event is updated only after the write and flush succeed. If a write throws, the
            // event keeps no response, and the disconnect below is skipped as well.
            if (event != null) {
                event.setResponseBeginTime(new Date());
                event.setResponseHeader(header);
                event.setResponseHeaderSize(headerBytes.length);
                event.setResponseBody(body);
                event.setResponseSize(body.length);
            }
        }
        // Closing happens even when sendResponse is false, so a call with sendResponse false and
        // close true just drops the connection.
        if (close) {
            disconnect();
        }
    }

    private static String errorTitle(String key) {
        if (key == null) {
            return "Failure";
        }
        String title;
        // Prefix matching gives "deny" and "deny.externalproxy" the same base title, and the
        // suffix check then extends it: "unknownhost.externalproxy" gives "Unknown Host (External
        // Proxy)".
        if (key.startsWith("deny")) {
            title = "Access Denied";
        } else if (key.startsWith("unknownhost")) {
            title = "Unknown Host";
        } else {
            // Any other key, not only "connect", gets this title.
            title = "Connection Failed";
        }
        return key.endsWith(".externalproxy") ? title + " (External Proxy)" : title;
    }

    private static String escape(String s) {
        // "&" is replaced first, so the "&lt;" and "&gt;" added after it are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
