/*
 * Exercises ProxyServer over raw sockets. An HttpServer origin echoes each request's method, URI
 * and body. A proxy started on a free port before each test reports finished and failed exchanges
 * to a listener that appends them to two shared lists. Tests write hand-built HTTP/1.1, CONNECT
 * and WebSocket bytes, read the replies with a minimal parser, then wait for the expected number
 * of events and inspect what the proxy recorded. Every proxy a test starts through startProxy
 * feeds the same lists, so the counts include events from all of them.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.core.ProxyServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProxyServerTest {

    private HttpServer origin;
    private ProxyServer proxy;
    /**
     * These are written from the listener callbacks and read by the test thread in waitFor, so
     * they are copy-on-write lists.
     */
    private final List<ProxyEvent> completed = new CopyOnWriteArrayList<>();
    private final List<ProxyEvent> failed = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws IOException {
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            // With an empty request body the echo ends in a space, as in the "GET /a/page?q=1 "
            // checked below.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(request, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // /big replaces the echo with 64 KiB of zero bytes for the throttling test.
            if (exchange.getRequestURI().getPath().equals("/big")) {
                body = new byte[64 * 1024];
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        proxy = startProxy(new ProxyServerConfig());
    }

    private ProxyServer startProxy(ProxyServerConfig config) throws IOException {
        // Port 0 lets the system pick a free port; callers learn the chosen port from
        // getLocalPort.
        config.setPort(0);
        ProxyServer server = new ProxyServer(config);
        server.addProxyListener(new ProxyAdapter() {
            @Override
            public void requestComplete(ProxyEvent event) {
                completed.add(event);
            }

            @Override
            public void requestFailed(ProxyEvent event) {
                failed.add(event);
            }
        });
        server.start();
        return server;
    }

    @AfterEach
    void stop() throws IOException {
        proxy.stop();
        origin.stop(0);
    }

    private String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    private static Socket connect(ProxyServer server) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // A ten-second read timeout turns a stalled proxy into a failed test instead of a hang.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Reads one response with a Content-Length body, and returns the header and the body. */
    private static String[] readResponse(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Reads one byte at a time so that no body byte is taken along with the header. ISO-8859-1
        // maps each byte to one char, so the check for the blank line is exact.
        while (!header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("closed after " + header);
            }
            header.write(b);
        }
        String text = header.toString(StandardCharsets.ISO_8859_1);
        // Without a Content-Length header the body is read as empty; chunked bodies are not
        // decoded.
        int length = 0;
        for (String line : text.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:", so the trimmed remainder is the number.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        // readNBytes returns fewer bytes if the stream ends first, so a short body shows up as a
        // failed comparison rather than an exception.
        return new String[] { text, new String(in.readNBytes(length), StandardCharsets.UTF_8) };
    }

    private static void waitFor(List<ProxyEvent> events, int count) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls every 10 ms for up to ten seconds. The final assertion demands the exact count, so
        // extra events fail the test as well as missing ones.
        while (events.size() < count && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        assertEquals(count, events.size(), "events: " + events);
    }

    @Test
    void relaysGetAndPostOnOneKeptAliveConnection() throws Exception {
        try (Socket client = connect(proxy)) {
            OutputStream out = client.getOutputStream();
            // This is the absolute-URI request line a client sends to a proxy; keep-alive lets the
            // POST below reuse this socket.
            out.write(("GET " + originUrl("/a/page?q=1") + " HTTP/1.1\r\nHost: 127.0.0.1\r\nProxy-Connection: keep-alive\r\n\r\n").getBytes());
            String[] get = readResponse(client.getInputStream());
            assertTrue(get[0].startsWith("HTTP/1.1 200"), get[0]);
            assertEquals("GET /a/page?q=1 ", get[1]);
            // Content-Length 7 matches "a=1&b=2", so the proxy reads exactly that body and no
            // more.
            out.write(("POST " + originUrl("/form") + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 7\r\n\r\na=1&b=2").getBytes());
            String[] post = readResponse(client.getInputStream());
            assertEquals("POST /form a=1&b=2", post[1]);
        }
        waitFor(completed, 2);
        // Events are expected in completion order, with the GET first.
        ProxyEvent get = completed.get(0), post = completed.get(1);
        assertEquals("GET", get.getMethod());
        assertEquals(originUrl("/a/page?q=1"), get.toUrlString());
        assertEquals(200, get.getResponseStatus());
        assertEquals("text/plain", get.getResponseHeader().getField("Content-Type"));
        assertEquals("GET /a/page?q=1 ", new String(get.getResponseBody(), StandardCharsets.UTF_8));
        assertEquals(ProxyEventStatus.COMPLETE, get.getStatus());
        assertNotNull(get.getEndTime());
        assertArrayEquals("a=1&b=2".getBytes(), post.getRequestBody());
        assertEquals(7, post.getRequestSize());
        // 18 is the length of the echoed "POST /form a=1&b=2".
        assertEquals(18, post.getResponseSize());
        // The POST went over the connection the GET had already used, and its event records that.
        assertTrue(post.getKeptAlive());
    }

    @Test
    void connectTunnelsBytesUnchanged() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The echo side reads the five client bytes, writes them back, adds two of its own and
            // closes, so the client expects seven bytes.
            Thread server = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    byte[] hello = s.getInputStream().readNBytes(5);
                    s.getOutputStream().write(hello);
                    s.getOutputStream().write(new byte[] { 0x17, 0x03 });
                } catch (IOException e) {
                    // the test fails on the client side
                }
            });
            server.start();
            try (Socket client = connect(proxy)) {
                client.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
                // The proxy's 200 reply to CONNECT ends at the blank line. After that, the socket
                // carries raw bytes both ways.
                assertTrue(readResponse(client.getInputStream())[0].startsWith("HTTP/1.1 200"));
                byte[] hello = { 0x16, 0x03, 0x01, 0x00, 0x05 };
                client.getOutputStream().write(hello);
                assertArrayEquals(new byte[] { 0x16, 0x03, 0x01, 0x00, 0x05, 0x17, 0x03 }, client.getInputStream().readNBytes(7));
            }
        }
        waitFor(completed, 1);
        ProxyEvent tunnel = completed.get(0);
        assertEquals("CONNECT", tunnel.getMethod());
        assertTrue(tunnel.getTunnel());
        // Tunnel sizes count only the relayed bytes: five sent by the client and seven returned.
        // The CONNECT exchange itself is left out.
        assertEquals(5, tunnel.getRequestSize());
        assertEquals(7, tunnel.getResponseSize());
    }

    @Test
    void relaysWebSocketFramesBothWays() throws Exception {
        // "Hello" compressed (RSV1 set), as in RFC 7692 7.2.3.1
        byte[] hello = { (byte) 0xc1, 7, (byte) 0xf2, 0x48, (byte) 0xcd, (byte) 0xc9, (byte) 0xc9, 0x07, 0x00 };
        try (ServerSocket ws = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = ws.accept()) {
                    // The upgrade request carries no Content-Length, so this reads just its
                    // header.
                    readResponse(s.getInputStream());
                    s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Extensions: permessage-deflate\r\n\r\n").getBytes());
                    // A masked client frame with two payload bytes is 8 bytes long: two header
                    // bytes, four mask bytes, then the payload. XORing each payload byte with the
                    // mask bytes at index 2 and 3 unmasks it.
                    byte[] frame = s.getInputStream().readNBytes(8);
                    // answer with an unmasked text frame holding the two payload bytes sent
                    s.getOutputStream().write(new byte[] { (byte) 0x81, 2, (byte) (frame[6] ^ frame[2]), (byte) (frame[7] ^ frame[3]) });
                    // 30 bytes is the sum of the four client frames written below, 8 + 6 + 9 + 7,
                    // each of which carries a four-byte mask.
                    s.getInputStream().readNBytes(30);
                    // The compressed message is sent only after all of the client's frames have
                    // arrived.
                    s.getOutputStream().write(hello);
                } catch (IOException e) {
                    // the test fails on the client side
                }
            });
            server.start();
            try (Socket client = connect(proxy)) {
                client.getOutputStream().write(("GET http://127.0.0.1:" + ws.getLocalPort() + "/chat HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
                assertTrue(readResponse(client.getInputStream())[0].startsWith("HTTP/1.1 101"));
                // In WebSocket framing, 0x81 is a final text frame, and 0x82 sets the mask bit
                // with a payload length of 2. The payload bytes are XORed with the mask bytes 1
                // and 2.
                client.getOutputStream().write(new byte[] { (byte) 0x81, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2 });
                assertArrayEquals(new byte[] { (byte) 0x81, 2, 'h', 'i' }, client.getInputStream().readNBytes(4));
                // "there" in two fragments with a ping between them, then a binary message
                client.getOutputStream().write(new byte[] { 0x01, (byte) 0x82, 0, 0, 0, 0, 't', 'h', (byte) 0x89, (byte) 0x80, 0, 0, 0, 0,
                        (byte) 0x80, (byte) 0x83, 0, 0, 0, 0, 'e', 'r', 'e', (byte) 0x82, (byte) 0x81, 0, 0, 0, 0, 'b' });
                // The client receives the server's compressed frame byte for byte.
                assertArrayEquals(hello, client.getInputStream().readNBytes(9));
            }
        }
        waitFor(completed, 1);
        assertTrue(completed.get(0).getWebSocket());
        assertEquals(101, completed.get(0).getResponseStatus());
        StringBuilder messages = new StringBuilder();
        for (com.xk72.charles.model.WebSocketMessage m : completed.get(0).getWebSocketMessages()) {
            messages.append(m.isSent() ? " >" : " <").append(m.getType()).append(' ').append(new String(m.getPayload(), StandardCharsets.UTF_8));
        }
        // Sent frames show as ">" and received frames as "<". The ping has an empty payload, hence
        // the two spaces. The two fragments appear as one "there" message. The compressed frame is
        // recorded as the inflated "Hello", while the client got its raw bytes.
        assertEquals(" >Text hi <Text hi >Ping  >Text there >Binary b <Text Hello", messages.toString());
    }

    @Test
    void unknownHostAndDeniedClientGetErrorPages() throws Exception {
        try (Socket client = connect(proxy)) {
            // The .invalid top-level domain is reserved and never resolves, so the proxy's lookup
            // fails.
            client.getOutputStream().write("GET http://nonexistent.invalid/ HTTP/1.1\r\nHost: nonexistent.invalid\r\n\r\n".getBytes());
            String[] answer = readResponse(client.getInputStream());
            // An unresolvable host yields a 503 page that names the cause, and the event goes to
            // requestFailed carrying the UnknownHostException.
            assertTrue(answer[0].startsWith("HTTP/1.1 503"), answer[0]);
            assertTrue(answer[1].contains("Unknown Host"), answer[1]);
        }
        waitFor(failed, 1);
        assertTrue(failed.get(0).getException() instanceof java.net.UnknownHostException);

        ProxyServerConfig config = new ProxyServerConfig();
        config.getAccessControl().clear();
        config.getAccessControl().add("192.0.2.0/24");
        ProxyServer strict = startProxy(config);
        try (Socket client = connect(strict)) {
            client.getOutputStream().write(("GET " + originUrl("/") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            assertTrue(readResponse(client.getInputStream())[0].startsWith("HTTP/1.1 403"));
        } finally {
            strict.stop();
        }
    }

    @Test
    void requestPassesThroughExternalProxy() throws Exception {
        ProxyServerConfig config = new ProxyServerConfig();
        // The front proxy forwards to the proxy started in start, so the request passes through
        // both, and each reports to the shared listener lists.
        config.setExternalProxy("127.0.0.1", proxy.getLocalPort());
        ProxyServer front = startProxy(config);
        try (Socket client = connect(front)) {
            client.getOutputStream().write(("GET " + originUrl("/via") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            assertEquals("GET /via ", readResponse(client.getInputStream())[1]);
        } finally {
            front.stop();
        }
        // one transaction recorded by each proxy
        waitFor(completed, 2);
    }

    @Test
    void throttlingSlowsADownload() throws Exception {
        // Bandwidth and zero latency are set while throttling is still off. The first download
        // therefore gives an unthrottled baseline, and only bandwidth slows the second.
        proxy.getConfig().setThrottleBandwidth(128);
        proxy.getConfig().setThrottleLatency(0);
        long plain = download();
        proxy.getConfig().setThrottling(true);
        // The change is made on the running proxy's config, and the next connection must already
        // be slowed by it.
        long throttled = download();
        // 64 KB at 128 KB/s takes half a second, many times the unthrottled download
        assertTrue(throttled > 3 * plain, plain + " ms, then " + throttled + " ms throttled");
    }

    private long download() throws IOException {
        long start = System.nanoTime();
        try (Socket client = connect(proxy)) {
            client.getOutputStream().write(("GET " + originUrl("/big") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            // readResponse decodes as UTF-8, and each zero byte becomes one char, so the length
            // equals 65536.
            assertEquals(64 * 1024, readResponse(client.getInputStream())[1].length());
        }
        // Elapsed time in milliseconds, covering connecting, sending and reading the whole body.
        return (System.nanoTime() - start) / 1_000_000;
    }
}
