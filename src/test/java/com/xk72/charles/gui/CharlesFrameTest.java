package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CharlesFrameTest {

    @Test
    void startOpensMainWindowAndRecordsTraffic(@TempDir java.nio.file.Path home) throws Exception {
        // the proxy listens on a free port rather than the default
        Files.writeString(home.resolve(".xk72-proxy.xml"), "<configuration><proxyConfiguration><port>0</port></proxyConfiguration></configuration>");
        System.setProperty("user.home", home.toString());
        CharlesFrame.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> { });
        CharlesFrame frame = CharlesFrame.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(frame.isShowing());
            assertTrue(frame.getTitle().endsWith(" 1.0"), frame.getTitle());
            assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
            // the look and feel was applied before the window: text areas take the label font
            assertEquals(UIManager.getFont("Label.font").getName(), UIManager.getFont("TextArea.font").getName());
        });

        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        origin.start();
        CompletableFuture<ProxyEvent> done = new CompletableFuture<>();
        CharlesContext.getInstance().getProxyManager().wHZk(new ProxyAdapter() {
            @Override
            public void requestComplete(ProxyEvent event) {
                done.complete(event);
            }
        });
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), CharlesContext.getInstance().getProxyManager().getServer().getLocalPort())) {
            client.getOutputStream().write(("GET http://127.0.0.1:" + origin.getAddress().getPort() + "/dir/file HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
            InputStream in = client.getInputStream();
            assertEquals('H', in.read());
        } finally {
            origin.stop(0);
        }
        ProxyEvent event = done.get(10, TimeUnit.SECONDS);
        // filed in the frame's session under its Host and Path
        assertTrue(event.getParent() instanceof Path);
        assertTrue(event.getParent().getParent() instanceof Host);
        assertTrue(event.getParent().getParent().getParent() instanceof Session);
        assertEquals(204, event.getResponseStatus());
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
