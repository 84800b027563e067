package com.xk72.proxy.http2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.security.FixedPasswordAuthenticator;
import com.xk72.charles.ssl.CertificateStore;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.common.net.NullX509ExtendedTrustManager;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.DnjX.tQIC;
import com.xk72.proxy.DnjX.tfwl;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.ssl.SXdm;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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

    private static final List<String> HTTP1_ORDER = List.of("requestStarted", "receivedRequestURL", "receivedRequestHeader", "receivedRequest",
            "receivedResponseHeader", "receivedResponse", "requestComplete");

    @TempDir
    Path dir;
    private Server origin;
    private final List<ProxyEvent> completed = new CopyOnWriteArrayList<>();
    private final Map<ProxyEvent, List<String>> calls = Collections.synchronizedMap(new IdentityHashMap<>());

    /** An h2 origin that answers "METHOD /path body"; over TLS with a context, else h2c. */
    private int startOrigin(SSLContext tls) throws Exception {
        origin = new Server();
        HttpConfiguration config = new HttpConfiguration();
        ServerConnector connector;
        if (tls == null) {
            connector = new ServerConnector(origin, new HTTP2CServerConnectionFactory(config));
        } else {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setSslContext(tls);
            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory("h2");
            connector = new ServerConnector(origin, new SslConnectionFactory(ssl, alpn.getProtocol()), alpn, new HTTP2ServerConnectionFactory(config));
        }
        connector.setHost("127.0.0.1");
        origin.addConnector(connector);
        origin.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String body = Content.Source.asString(request);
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
            origin.stop();
        }
    }

    /** A server whose listener notes the callbacks each event gets, and the completed events. */
    private tQIC server(tfwl config, SSLManager certificates) {
        tQIC server = new tQIC(config, certificates);
        server.addProxyListener((ProxyListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxyListener.class },
                (listener, method, args) -> {
                    ProxyEvent event = (ProxyEvent) args[0];
                    calls.computeIfAbsent(event, e -> Collections.synchronizedList(new ArrayList<>())).add(method.getName());
                    if (method.getName().equals("requestComplete")) {
                        completed.add(event);
                    }
                    return null;
                }));
        return server;
    }

    private SSLManager certificates(String name) throws Exception {
        return new SSLManager(new File(dir.toFile(), name + "-ca.p12"),
                new CertificateStore(new File(dir.toFile(), name + "-store.p12"), new FixedPasswordAuthenticator("pw".toCharArray())));
    }

    private static HttpClient client(ProxySelector proxy) throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new NullX509ExtendedTrustManager() }, null);
        HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(trustAll);
        return (proxy != null ? builder.proxy(proxy) : builder).build();
    }

    private void waitForCompleted(int count) throws InterruptedException {
        for (int i = 0; i < 500 && completed.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, completed.size(), "completed: " + completed);
    }

    @Test
    void relaysStreamsAndRecordsEachAsATransaction() throws Exception {
        int port = startOrigin(null);
        tfwl config = new tfwl();
        tQIC server = server(config, null);
        SSLServerSocket listener = (SSLServerSocket) certificates("proxy").getServerContext("localhost").getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SSLParameters parameters = listener.getSSLParameters();
        parameters.setApplicationProtocols(new String[] { "h2" });
        listener.setSSLParameters(parameters);
        Thread proxy = new Thread(() -> {
            try {
                SSLSocket socket = (SSLSocket) listener.accept();
                socket.startHandshake();
                SXdm client = new SXdm(server, socket);
                ProxyEvent connect = new ProxyEvent(server);
                connect.setHost("127.0.0.1");
                connect.setPort(port);
                connect.setDefaultPort(443);
                ConnectRemoteConnection remote = new ConnectRemoteConnection(config);
                remote.UTsu(connect);
                remote.a_(connect);
                new Http2ProxyHandler(server, null, connect, new Connection(server, null, client, null, null), client, remote).wHZk();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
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
        assertEquals("https://127.0.0.1:" + port + "/hello?x=1", first.toUrlString());
        for (ProxyEvent event : completed) {
            assertEquals("HTTP/2.0", event.getProtocolVersion());
            assertTrue(event.getRequestHeader() instanceof Http2Fields);
            assertTrue(event.getResponseHeader() instanceof Http2Fields);
            assertEquals(200, event.getResponseStatus());
            assertEquals("text/plain", event.getResponseHeader().getField("content-type"));
            assertEquals(HTTP1_ORDER, calls.get(event));
        }
        assertEquals("GET", first.getMethod());
        assertEquals("GET /hello ", new String(first.getResponseBody(), StandardCharsets.UTF_8));
        assertEquals("POST", second.getMethod());
        assertEquals("/echo", second.getRequestHeader().getField(":path"));
        assertEquals(big, new String(second.getRequestBody(), StandardCharsets.UTF_8));
        assertEquals(big.length(), second.getRequestSize());
        assertEquals("POST /echo " + big, new String(second.getResponseBody(), StandardCharsets.UTF_8));
        listener.close();
    }

    @Test
    void relaysH2ThroughTheProxyWithSslProxying() throws Exception {
        int port = startOrigin(certificates("origin").getServerContext("localhost"));
        tfwl config = new tfwl();
        config.setPort(0);
        config.setDecryptSSL(true);
        tQIC proxy = server(config, certificates("proxy"));
        proxy.start();
        try {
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

    @Test
    void unknownFrameTypesPassUnchanged() throws Exception {
        for (int type : new int[] { 0x0A, 0x10, 0x80, 0xFF }) {
            byte[] bytes = { 0, 0, 3, (byte) type, 0, 0, 0, 0, 1, 'a', 'b', 'c' };
            Frame frame = Frame.read(new ProxyInputStream(new ByteArrayInputStream(bytes)), new byte[16]);
            assertEquals(Frame$Type.UNKNOWN, frame.getType());
            assertEquals(1, frame.getStreamId());
            assertArrayEquals(bytes, frame.getBytes());
        }
        assertEquals(Frame$Type.WINDOW_UPDATE, new Frame(new byte[] { 0, 0, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 1 }).getType());
    }
}
