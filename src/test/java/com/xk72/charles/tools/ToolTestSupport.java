/*
 * Starts a full context whose proxy listens on a system-chosen port, plus an HTTP origin server on
 * loopback that runs a test's handler, and sends raw HTTP/1.1 requests to the proxy over a socket.
 * It listens for completed requests so a test can wait for them, and close stops both servers, so
 * it is meant for try-with-resources.
 */
package com.xk72.charles.tools;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The program with its proxy on a free loopback port, a local origin server, and a client of the proxy. */
public final class ToolTestSupport extends ProxyAdapter implements AutoCloseable {
    public final CharlesContext ctx;
    public final HttpServer origin;
    public final int port;
    /**
     * Copy-on-write because requestComplete adds from whatever thread the proxy reports on while
     * the test reads the list.
     */
    public final List<ProxyEvent> completed = new CopyOnWriteArrayList<>();

    public ToolTestSupport(Path home, HttpHandler handler) throws Exception {
        // Port 0 in the configuration lets the proxy bind any free port; send reads the real one
        // from the proxy's server socket.
        Files.writeString(home.resolve("config.xml"), "<configuration><proxyConfiguration><port>0</port></proxyConfiguration></configuration>");
        ctx = new CharlesContext(home.resolve("config.xml").toFile());
        ctx.getProxyManager().start();
        ctx.getProxyManager().addProxyListener(this);
        // Port 0 again picks a free port, and a backlog of 0 uses the system default.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", handler);
        origin.start();
        // This is the origin's port, which tests put into URLs and host patterns; the proxy's port
        // is looked up separately.
        port = origin.getAddress().getPort();
    }

    /** The whole answer through the proxy, "" if it closed without one. */
    public String send(String method, String url, String headers, String body) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ctx.getProxyManager().getServer().getLocalPort())) {
            // A 20 s read timeout turns a hung proxy into an IOException, so send returns ""
            // instead of blocking.
            socket.setSoTimeout(20000);
            // The request line carries the absolute URL, as sent to a proxy, and Connection: close
            // makes the far end close so readAllBytes can return. Content-Length counts UTF-8
            // bytes, not characters, and each extra header must end in CRLF before the blank line.
            socket.getOutputStream().write((method + " " + url + " HTTP/1.1\r\nHost: " + URI.create(url).getAuthority() + "\r\nConnection: close\r\nContent-Length: "
                    + body.getBytes(UTF_8).length + "\r\n" + headers + "\r\n" + body).getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public void requestComplete(ProxyEvent event) {
        completed.add(event);
    }

    public List<ProxyEvent> completed(int count) throws InterruptedException {
        // Polls every 10 ms up to 1000 times, about 10 s, and returns the list even if count was
        // not reached.
        for (int i = 0; i < 1000 && completed.size() < count; i++) {
            Thread.sleep(10);
        }
        return completed;
    }

    @Override
    public void close() throws IOException {
        ctx.getProxyManager().stop();
        origin.stop(0);
    }
}
