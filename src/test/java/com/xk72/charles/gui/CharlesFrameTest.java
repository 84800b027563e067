package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ComparableLong;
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
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.IntStream;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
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
        int port = origin.getAddress().getPort();
        BlockingQueue<ProxyEvent> done = new LinkedBlockingQueue<>();
        CharlesContext.getInstance().getProxyManager().addProxyListener(new ProxyAdapter() {
            @Override
            public void requestComplete(ProxyEvent event) {
                done.add(event);
            }
        });
        try {
            for (String file : new String[] { "/dir/file", "/dir/other?q=1" }) {
                try (Socket client = new Socket(InetAddress.getLoopbackAddress(), CharlesContext.getInstance().getProxyManager().getServer().getLocalPort())) {
                    client.getOutputStream().write(("GET http://127.0.0.1:" + origin.getAddress().getPort() + file + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
                    InputStream in = client.getInputStream();
                    assertEquals('H', in.read());
                }
                assertNotNull(done.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            origin.stop(0);
        }
        ProxyEvent event = (ProxyEvent) frame.getSession().getChildren().get(0).getChildren().get(0).getChildren().get(0);
        // filed in the frame's session under its Host and Path
        assertTrue(event.getParent() instanceof Path);
        assertTrue(event.getParent().getParent() instanceof Host);
        assertTrue(event.getParent().getParent().getParent() instanceof Session);
        assertEquals(204, event.getResponseStatus());

        // the sequence table lists them live, in time order, and its search field narrows them
        JTable table = frame.getSequenceTable();
        SessionWindowTest.waitFor(() -> table.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(List.of("", "Code", "Method", "Host", "Path", "Start", "Duration", "Size", "Status", "Info"), IntStream.range(0, 10).mapToObj(table::getColumnName).toList());
            assertEquals(List.of(204, "GET", "127.0.0.1:" + port, "/dir/file", "/dir/other?q=1", "Complete"), List.of(table.getValueAt(0, 1), table.getValueAt(0, 2), table.getValueAt(0, 3), table.getValueAt(0, 4), table.getValueAt(1, 4), table.getValueAt(1, 8)));
            assertTrue(table.getValueAt(0, 5) instanceof Date && table.getValueAt(0, 6) instanceof Duration && table.getValueAt(0, 7) instanceof ComparableLong);
            ((JTextField) DialogScript.find(frame, c -> c instanceof JTextField)).setText("OTHER");
            assertEquals(1, table.getRowCount());
            assertEquals("/dir/other?q=1", table.getValueAt(0, 4));
            frame.dispose();
        });
    }
}
