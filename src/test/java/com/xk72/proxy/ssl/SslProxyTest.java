/*
 * Sends HTTPS requests from an HttpsURLConnection client, through a decrypting proxy, to a
 * loopback origin server that echoes back the request method and body. Each test gets fresh
 * servers whose certificate files live in a temporary directory. The client trusts only the roots
 * each test names, so a handshake shows which certificate was served. After the requests, tests
 * check the reply text and the events the proxy listener collected. Covered cases: decrypted GET
 * and POST, a path rewrite, an opaque CONNECT tunnel, a root kept across restarts, and an imported
 * host certificate.
 */
package com.xk72.proxy.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.security.FixedPasswordAuthenticator;
import com.xk72.charles.ssl.CertificateStore;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteFilter;
import com.xk72.charles.tools.rewrite.RewriteRule;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.charles.tools.rewrite.RewriteToolTest;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.common.net.Location;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.core.ProxyServerConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslProxyTest {

    @TempDir
    Path dir;
    /**
     * Signs the origin's localhost certificate; the client trusts its root only when the proxy
     * tunnels and does not re-sign.
     */
    private SSLManager originCertificates;
    private SSLManager proxyCertificates;
    private HttpsServer origin;
    private ProxyServer proxy;
    /**
     * Filled by proxy threads while the test thread reads it, hence a copy-on-write list; entries
     * follow completion order.
     */
    private final List<ProxyEvent> completed = new CopyOnWriteArrayList<>();

    /**
     * Both file names derive from name, so a second call with the same name and directory reopens
     * the same CA and store files; the restart test depends on this.
     */
    static SSLManager sslManager(File dir, String name) throws Exception {
        return new SSLManager(new File(dir, name + "-ca.p12"), new CertificateStore(new File(dir, name + "-store.p12"), new FixedPasswordAuthenticator("pw".toCharArray())));
    }

    @BeforeEach
    void start() throws Exception {
        originCertificates = sslManager(dir.toFile(), "origin");
        // Port 0 makes the system pick a free port, read back later through
        // getAddress().getPort(); backlog 0 takes the system default.
        origin = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.setHttpsConfigurator(new HttpsConfigurator(originCertificates.getServerContext("localhost")));
        origin.createContext("/", exchange -> {
            // The reply is the method, a space, then the request body, so a bodiless GET yields
            // "GET " and POST "a=1" yields "POST a=1".
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        proxyCertificates = sslManager(dir.toFile(), "proxy");
        ProxyServerConfig config = new ProxyServerConfig();
        // Port 0 again; the bound port comes from proxy.getLocalPort().
        config.setPort(0);
        // With decryption on, the proxy ends TLS itself using certificates from proxyCertificates,
        // so the client must trust the proxy root, not the origin's.
        config.setDecryptSSL(true);
        proxy = new ProxyServer(config, proxyCertificates);
        proxy.addProxyListener(new ProxyAdapter() {
            @Override
            public void requestComplete(ProxyEvent event) {
                completed.add(event);
            }
        });
        proxy.start();
    }

    @AfterEach
    void stop() throws Exception {
        proxy.stop();
        origin.stop(0);
    }

    /** Requests through the proxy, trusting the given roots. */
    private String request(String method, String body, X509Certificate... roots) throws Exception {
        // An empty store loaded from null holds only the given roots, so the handshake succeeds
        // only when the served chain ends at one of them.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        for (int i = 0; i < roots.length; i++) {
            trusted.setCertificateEntry("root" + i, roots[i]);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The host is "localhost" so host name checking matches the certificates issued for
        // localhost.
        URL url = new URL("https://localhost:" + origin.getAddress().getPort() + "/x");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setRequestMethod(method);
        // With a null body no output stream is opened and nothing is sent.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes());
            }
        }
        try {
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private void waitForCompleted(int count) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), then asserts the exact count, so extra
        // events fail as well as missing ones.
        for (int i = 0; i < 500 && completed.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, completed.size(), "completed: " + completed);
    }

    @Test
    void decryptsHttpsRequestsWithTheRootCertificate() throws Exception {
        // The requests run one after another, so after waiting for two events index 0 is the GET
        // and index 1 the POST.
        assertEquals("GET ", request("GET", null, proxyCertificates.getRootCertificate()));
        assertEquals("POST a=1", request("POST", "a=1", proxyCertificates.getRootCertificate()));
        waitForCompleted(2);
        ProxyEvent get = completed.get(0);
        assertEquals("https://localhost:" + origin.getAddress().getPort() + "/x", get.toUrlString());
        assertEquals(200, get.getResponseStatus());
        assertNotNull(get.getSslProtocol());
        assertNotNull(get.getCipherSuite());
        assertEquals("a=1", new String(completed.get(1).getRequestBody(), StandardCharsets.UTF_8));
        assertEquals("POST a=1", new String(completed.get(1).getResponseBody(), StandardCharsets.UTF_8));
    }

    @Test
    void pathRuleActsOnDecryptedRequests() throws Exception {
        origin.createContext("/new", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("new".getBytes());
            exchange.close();
        });
        RewriteSet set = new RewriteSet();
        set.setActive(true);
        // The host pattern limits the set to localhost, this origin port and /x.
        set.getHosts().getLocationPatterns().add(new DefaultLocationMatch(new Location("localhost:" + origin.getAddress().getPort() + "/x")));
        // Rewrites the path /x to /new, whose context answers "new" (3 bytes), so the reply proves
        // the rule ran on the decrypted request.
        set.getRules().add(RewriteToolTest.rule(RewriteRule.PATH, false, "", "/x", "", "/new"));
        RewriteConfiguration rewrite = new RewriteConfiguration();
        rewrite.getSets().add(set);
        RewriteFilter filter = new RewriteFilter("Rewrite");
        filter.update(rewrite);
        // The filter joins as a listener after the proxy has started.
        proxy.addProxyListener(filter);
        assertEquals("new", request("GET", null, proxyCertificates.getRootCertificate()));
    }

    @Test
    void tunnelStaysOpaqueWithSslProxyingOff() throws Exception {
        // Changed through the running proxy's config after start; the test expects the next
        // connection to honour it.
        proxy.getConfig().setDecryptSSL(false);
        // Trusting the origin root works here only because the tunnel passes the origin's
        // certificate through unchanged.
        assertEquals("GET ", request("GET", null, originCertificates.getRootCertificate()));
        waitForCompleted(1);
        // The tunnel yields a single event, the CONNECT, flagged as a tunnel.
        assertEquals("CONNECT", completed.get(0).getMethod());
        assertTrue(completed.get(0).getTunnel());
    }

    @Test
    void rootCertificateIsKeptAcrossRestarts() throws Exception {
        X509Certificate root = proxyCertificates.getRootCertificate();
        proxy.stop();
        // Reopens the same proxy CA and store files, so the old root must still be the signer.
        proxyCertificates = sslManager(dir.toFile(), "proxy");
        ProxyServerConfig config = proxy.getConfig();
        // Reuses the config, so decryption stays on and the port is still 0.
        proxy = new ProxyServer(config, proxyCertificates);
        proxy.start();
        // the hosts' certificates of the restarted proxy are signed by the root from before
        assertEquals("GET ", request("GET", null, root));
    }

    @Test
    void importedCertificateIsServedForItsHost() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        // Self-signed: subject and issuer are both CN=localhost, serial 1, valid 24 hours
        // (86,400,000 ms). The DNS name localhost lets host name checking pass.
        X509Certificate imported = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        CertificateStore store = new CertificateStore(dir.resolve("imported.p12").toFile(), new FixedPasswordAuthenticator("pw".toCharArray()));
        // Sets up the new store with password "pw"; the test requires this to report success.
        assertTrue(store.initialise("pw".toCharArray()));
        store.addServerCertificate(new com.xk72.keystore.KeyEntry("localhost", imported, keys.getPrivate(), new Certificate[] { imported }));
        ProxyServerConfig config = proxy.getConfig();
        proxy.stop();
        // Keeps the proxy CA file but swaps in the store holding the imported entry. Since the
        // client trusts only the imported certificate, success shows it was served instead of one
        // signed by the root.
        proxy = new ProxyServer(config, new SSLManager(dir.resolve("proxy-ca.p12").toFile(), store));
        proxy.start();
        // the client trusts only the imported certificate
        assertEquals("GET ", request("GET", null, imported));
    }
}
