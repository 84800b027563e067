/*
 * Tests the HTTP/2 side of the proxy against a Jetty origin that echoes "METHOD /path body", over
 * h2c or over TLS with ALPN h2. The requests come from the JDK HttpClient pinned to HTTP/2. One
 * test feeds a TLS connection straight into Http2ProxyHandler. The others go through a started
 * ProxyServer, or through the whole program from ToolTestSupport with SSL decryption on, with
 * rewrite rules or a breakpoint active. A reflective listener records, per event, the names of the
 * callbacks it gets and collects completed events, so each stream can be checked as its own
 * transaction with a fixed callback order. The last test parses raw frames directly.
 */
package com.xk72.proxy.http2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.security.FixedPasswordAuthenticator;
import com.xk72.charles.ssl.CertificateStore;
import com.xk72.charles.gui.tools.breakpoints.BreakpointsTool;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.tools.ToolTestSupport;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteRule;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.charles.tools.rewrite.RewriteTool;
import com.xk72.charles.tools.rewrite.RewriteToolTest;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.common.net.Location;
import com.xk72.common.net.NullX509ExtendedTrustManager;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.core.ProxyServerConfig;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.ssl.SslClientConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Http2ProxyTest {

    /**
     * The callback sequence each relayed HTTP/2 stream must produce, in this exact order.
     */
    private static final List<String> HTTP1_ORDER = List.of("requestStarted", "receivedRequestAddress", "receivedRequestURL", "receivedRequestHeader", "receivedRequest",
            "receivedResponseHeader", "receivedResponse", "requestComplete");

    @TempDir
    Path dir;
    private Server origin;
    private final List<ProxyEvent> completed = new CopyOnWriteArrayList<>();
    /**
     * Paths as the origin received them, after any rewriting; a held or aborted request never
     * appears here.
     */
    private final List<String> originPaths = new CopyOnWriteArrayList<>();
    private ToolTestSupport program;
    private HttpClient http;
    /**
     * Keyed by event identity rather than equals, and synchronized because callbacks may arrive on
     * other threads.
     */
    private final Map<ProxyEvent, List<String>> calls = Collections.synchronizedMap(new IdentityHashMap<>());

    /** An h2 origin that answers "METHOD /path body"; over TLS with a context, else h2c. */
    private int startOrigin(SSLContext tls) throws Exception {
        origin = new Server();
        HttpConfiguration config = new HttpConfiguration();
        ServerConnector connector;
        if (tls == null) {
            // Without a context, the connector speaks only cleartext HTTP/2 (h2c).
            connector = new ServerConnector(origin, new HTTP2CServerConnectionFactory(config));
        } else {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setSslContext(tls);
            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory("h2");
            // The TLS factory hands off to ALPN, which offers only h2, and ALPN then hands off to
            // the HTTP/2 factory.
            connector = new ServerConnector(origin, new SslConnectionFactory(ssl, alpn.getProtocol()), alpn, new HTTP2ServerConnectionFactory(config));
        }
        connector.setHost("127.0.0.1");
        origin.addConnector(connector);
        origin.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                // Reads the whole request body before answering, so the reply is written in one
                // call with last set to true.
                String body = Content.Source.asString(request);
                originPaths.add(request.getHttpURI().getPath());
                response.getHeaders().put("content-type", "text/plain");
                Content.Sink.write(response, true, request.getMethod() + " " + request.getHttpURI().getPath() + " " + body, callback);
                return true;
            }
        });
        origin.start();
        return connector.getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        if (origin != null) {
            // Tests such as unknownFrameTypesPassUnchanged never start an origin or the program,
            // hence the null checks.
            origin.stop();
        }
        if (program != null) {
            program.close();
        }
    }

    /** A server whose listener notes the callbacks each event gets, and the completed events. */
    private ProxyServer server(ProxyServerConfig config, SSLManager certificates) {
        ProxyServer server = new ProxyServer(config, certificates);
        // A java.lang.reflect.Proxy routes every ProxyListener method through one handler. The
        // handler casts the first argument to ProxyEvent and returns null, so it fits methods of
        // that shape without naming each one.
        server.addProxyListener((ProxyListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxyListener.class },
                (listener, method, args) -> {
                    ProxyEvent event = (ProxyEvent) args[0];
                    // Each event gets its own synchronized list on its first callback, and names
                    // are appended in arrival order for comparison with HTTP1_ORDER.
                    calls.computeIfAbsent(event, e -> Collections.synchronizedList(new ArrayList<>())).add(method.getName());
                    if (method.getName().equals("requestComplete")) {
                        completed.add(event);
                    }
                    return null;
                }));
        return server;
    }

    private SSLManager certificates(String name) throws Exception {
        // Each name gets its own CA and certificate-store files under the temp dir, so proxy and
        // origin certificates come from separate SSLManager instances.
        return new SSLManager(new File(dir.toFile(), name + "-ca.p12"),
                new CertificateStore(new File(dir.toFile(), name + "-store.p12"), new FixedPasswordAuthenticator("pw".toCharArray())));
    }

    private static HttpClient client(ProxySelector proxy) throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // NullX509ExtendedTrustManager is the only trust manager, replacing the platform defaults
        // for servers whose certificates come from the test's own SSLManager instances.
        trustAll.init(null, new TrustManager[] { new NullX509ExtendedTrustManager() }, null);
        // HTTP/2 is requested, but the client can fall back to HTTP/1.1, which is why the tests
        // assert the response version.
        HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(trustAll);
        return (proxy != null ? builder.proxy(proxy) : builder).build();
    }

    private void waitForCompleted(int count) throws InterruptedException {
        // Up to 500 polls of 10 ms, about five seconds; after that the exact count must match.
        for (int i = 0; i < 500 && completed.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, completed.size(), "completed: " + completed);
    }

    @Test
    void relaysStreamsAndRecordsEachAsATransaction() throws Exception {
        int port = startOrigin(null);
        ProxyServerConfig config = new ProxyServerConfig();
        // This server is never started. It is passed to the connections and handler built by hand
        // below, and its listener records their events.
        ProxyServer server = server(config, null);
        // The listener offers only h2 through ALPN, so the client speaks HTTP/2 to the handler
        // directly, with no CONNECT step.
        SSLServerSocket listener = (SSLServerSocket) certificates("proxy").getServerContext("localhost").getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SSLParameters parameters = listener.getSSLParameters();
        parameters.setApplicationProtocols(new String[] { "h2" });
        listener.setSSLParameters(parameters);
        Thread proxy = new Thread(() -> {
            try {
                SSLSocket socket = (SSLSocket) listener.accept();
                socket.startHandshake();
                SslClientConnection client = new SslClientConnection(server, socket);
                ProxyEvent connect = new ProxyEvent(server);
                connect.setHost("127.0.0.1");
                connect.setPort(port);
                connect.setDefaultPort(443);
                ConnectRemoteConnection remote = new ConnectRemoteConnection(config);
                remote.setDestination(connect);
                remote.connect(connect);
                // Any exception on this thread is only printed, so a failure here shows up in the
                // test as a missing response or event.
                new Http2ProxyHandler(server, null, connect, new Connection(server, null, client, null, null), client, remote).relayConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so that one still blocked in the relay cannot keep the JVM alive.
        proxy.setDaemon(true);
        proxy.start();

        HttpClient http = client(null);
        String base = "https://localhost:" + listener.getLocalPort();
        // bodies larger than the 64K default windows, so that WINDOW_UPDATEs must pass both ways
        String big = "x".repeat(200_000);
        HttpResponse<String> get = http.send(HttpRequest.newBuilder(URI.create(base + "/hello?x=1")).build(), HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> post = http.send(HttpRequest.newBuilder(URI.create(base + "/echo")).POST(HttpRequest.BodyPublishers.ofString(big)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(HttpClient.Version.HTTP_2, get.version());
        assertEquals("GET /hello ", get.body());
        assertEquals("POST /echo " + big, post.body());

        waitForCompleted(2);
        ProxyEvent first = completed.get(0);
        ProxyEvent second = completed.get(1);
        // The recorded URL keeps the query string that the origin's path-only echo leaves out.
        assertEquals("https://127.0.0.1:" + port + "/hello?x=1", first.toUrlString());
        for (ProxyEvent event : completed) {
            assertEquals("HTTP/2.0", event.getProtocolVersion());
            assertTrue(event.getRequestHeader() instanceof Http2Fields);
            assertTrue(event.getResponseHeader() instanceof Http2Fields);
            assertEquals(200, event.getResponseStatus());
            assertEquals("text/plain", event.getResponseHeader().getField("content-type"));
            // Fails if any stream misses, repeats or reorders a callback.
            assertEquals(HTTP1_ORDER, calls.get(event));
        }
        assertEquals("GET", first.getMethod());
        assertEquals("GET /hello ", new String(first.getResponseBody(), StandardCharsets.UTF_8));
        assertEquals("POST", second.getMethod());
        // Request headers keep HTTP/2 pseudo-headers such as :path.
        assertEquals("/echo", second.getRequestHeader().getField(":path"));
        assertEquals(big, new String(second.getRequestBody(), StandardCharsets.UTF_8));
        // The request size equals the body length, 200000 here, with no header bytes counted.
        assertEquals(big.length(), second.getRequestSize());
        assertEquals("POST /echo " + big, new String(second.getResponseBody(), StandardCharsets.UTF_8));
        listener.close();
    }

    @Test
    void relaysH2ThroughTheProxyWithSslProxying() throws Exception {
        int port = startOrigin(certificates("origin").getServerContext("localhost"));
        ProxyServerConfig config = new ProxyServerConfig();
        config.setPort(0);
        // With decryption on and its own certificates, the proxy ends the client's TLS and opens
        // its own to the origin. The version and ALPN checks below show that h2 is negotiated on
        // both legs.
        config.setDecryptSSL(true);
        ProxyServer proxy = server(config, certificates("proxy"));
        proxy.start();
        try {
            // ProxySelector.of makes the client tunnel its https request through the proxy with
            // CONNECT.
            HttpClient http = client(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
            HttpResponse<String> post = http.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/x"))
                    .POST(HttpRequest.BodyPublishers.ofString("a=1")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(HttpClient.Version.HTTP_2, post.version());
            assertEquals("POST /x a=1", post.body());
            waitForCompleted(1);
            assertEquals("https://localhost:" + port + "/x", completed.get(0).toUrlString());
            assertEquals("HTTP/2.0", completed.get(0).getProtocolVersion());
            assertEquals("h2", completed.get(0).getAlpnProtocol());
            assertEquals("a=1", new String(completed.get(0).getRequestBody(), StandardCharsets.UTF_8));
        } finally {
            proxy.stop();
        }
    }

    /** Starts the program with SSL proxying on, a client of its proxy, and an h2 origin; gives the origin's URL. */
    private String startProgram() throws Exception {
        // The program's own HTTP handler just closes each exchange; these tests reach the Jetty
        // origin instead.
        program = new ToolTestSupport(dir, exchange -> exchange.close());
        // Decryption lets the program's rewrite and breakpoint tools see inside each HTTP/2
        // stream.
        program.ctx.getProxyManager().getServer().getConfig().setDecryptSSL(true);
        http = client(ProxySelector.of(new InetSocketAddress("127.0.0.1", program.ctx.getProxyManager().getServer().getLocalPort())));
        return "https://localhost:" + startOrigin(certificates("origin").getServerContext("localhost"));
    }

    private static HttpRequest get(String url) {
        // A ten-second timeout stops a held or stuck stream from blocking the test indefinitely.
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build();
    }

    @Test
    void rewriteRulesActOnHttp2Streams() throws Exception {
        String base = startProgram();
        RewriteTool tool = program.ctx.getTool(RewriteTool.class);
        RewriteSet set = new RewriteSet();
        set.setActive(true);
        // Limits the set to the origin's host and port.
        set.getHosts().getLocationPatterns().add(new DefaultLocationMatch(new Location(URI.create(base).getAuthority())));
        // The path rule maps /x to /new on the way out. The body rule then turns "new" in the
        // echoed "GET /new " into "rewritten".
        set.getRules().add(RewriteToolTest.rule(RewriteRule.PATH, false, "", "/x", "", "/new"));
        set.getRules().add(RewriteToolTest.rule(RewriteRule.BODY, true, "", "new", "", "rewritten"));
        ((RewriteConfiguration) tool.getConfiguration()).getSets().add(set);
        tool.activate(true);
        tool.update();
        HttpResponse<String> got = http.send(get(base + "/x"), HttpResponse.BodyHandlers.ofString());
        assertEquals(HttpClient.Version.HTTP_2, got.version());
        // Only the rewritten path reached the origin.
        assertEquals(List.of("/new"), originPaths);
        assertEquals("GET /rewritten ", got.body());
        // "GET /rewritten " is 15 bytes, so content-length must follow the rewritten body, not the
        // origin's 9 bytes.
        assertEquals("15", got.headers().firstValue("content-length").get());
    }

    @Test
    void aBreakpointHoldsOnlyItsStreamAndAbortResetsIt() throws Exception {
        String base = startProgram();
        BreakpointsTool tool = program.ctx.getTool(BreakpointsTool.class);
        // The breakpoint matches only /held on the origin's authority, so /other passes straight
        // through.
        tool.useLocation(new Location(URI.create(base).getAuthority() + "/held"));
        tool.activate(true);
        CompletableFuture<HttpResponse<String>> held = http.sendAsync(get(base + "/held"), HttpResponse.BodyHandlers.ofString());
        // Polls up to 1000 times at 10 ms until the held request shows up as a breakpoint.
        for (int i = 0; i < 1000 && tool.getBreakpoints().isEmpty(); i++) {
            Thread.sleep(10);
        }
        ProxyEvent heldEvent = tool.getBreakpoints().get(0).getEvent();
        // The second request completes while the first is still held.
        assertEquals("GET /other ", http.send(get(base + "/other"), HttpResponse.BodyHandlers.ofString()).body());
        // the second stream went on the same connection while the first was held
        assertEquals(heldEvent.getClientPort(), program.completed(1).get(0).getClientPort());
        assertFalse(held.isDone());
        tool.getBreakpoints().get(0).abort();
        // Aborting resets only the held stream: the client gets an error naming RST_STREAM, on a
        // connection that has already served /other.
        assertTrue(assertThrows(ExecutionException.class, () -> held.get(10, TimeUnit.SECONDS)).getCause().getMessage().contains("RST_STREAM"));
        // The held request never reached the origin.
        assertEquals(List.of("/other"), originPaths);
    }

    @Test
    void unknownFrameTypesPassUnchanged() throws Exception {
        // Each of these type bytes must be classed as UNKNOWN by the parser and still be forwarded
        // whole.
        for (int type : new int[] { 0x0A, 0x10, 0x80, 0xFF }) {
            // HTTP/2 frame layout: a 24-bit length of 3, the type byte, flags 0, a 31-bit stream
            // id of 1, then the three payload bytes.
            byte[] bytes = { 0, 0, 3, (byte) type, 0, 0, 0, 0, 1, 'a', 'b', 'c' };
            Frame frame = Frame.read(new ProxyInputStream(new ByteArrayInputStream(bytes)), new byte[16]);
            assertEquals(Frame.Type.UNKNOWN, frame.getType());
            assertEquals(1, frame.getStreamId());
            // getBytes returns header and payload exactly as read, so an unrecognised frame can be
            // relayed unchanged.
            assertArrayEquals(bytes, frame.getBytes());
        }
        // The byte-array constructor takes the type from the fourth byte; type 8 is WINDOW_UPDATE,
        // here with a four-byte payload.
        assertEquals(Frame.Type.WINDOW_UPDATE, new Frame(new byte[] { 0, 0, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 1 }).getType());
    }
}
