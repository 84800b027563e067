package com.xk72.charles.gui;

import static com.xk72.charles.gui.SessionWindowTest.onEdt;
import static com.xk72.charles.gui.SessionWindowTest.waitFor;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.validator.ValidatorConfiguration;
import java.awt.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** The Proxy, Tools and Help menus of the main window and their dialogs, with traffic through the proxy to a local server. */
class ProxyAndToolsMenusTest {

    @TempDir
    java.nio.file.Path dir;
    private CharlesContext ctx;
    private ProxyConfiguration config;
    private CharlesFrame frame;
    private HttpServer origin;

    @BeforeEach
    void open() throws Exception {
        Files.writeString(dir.resolve("settings.xml"), "<configuration><proxyConfiguration><port>0</port></proxyConfiguration></configuration>");
        ctx = new CharlesContext(dir.resolve("settings.xml").toFile());
        config = ctx.getConfiguration().getProxyConfiguration();
        ctx.getProxyManager().start();
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, Integer.parseInt(exchange.getRequestURI().getQuery().substring(2)));
            exchange.getResponseBody().write(new byte[Integer.parseInt(exchange.getRequestURI().getQuery().substring(2))]);
            exchange.close();
        });
        origin.start();
        frame = onEdt(() -> new CharlesFrame(ctx, new Session()));
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        origin.stop(0);
        ctx.getProxyManager().stop();
    }

    @Test
    void proxyMenuSwitchesDoTheirJobsAndFollowTheirState() throws Exception {
        JMenu proxy = menu("Proxy");
        assertTrue(onEdt(() -> item(proxy, "Stop Recording").isEnabled()));
        onEdt(() -> click(proxy, "Stop Recording"));
        assertTrue(fetch(port(), "/off?n=1").startsWith("HTTP/1.1 200"));
        onEdt(() -> {
            assertEquals(0, frame.getSequenceTable().getRowCount());
            // each label follows its switch when it changes elsewhere
            frame.setRecording(true);
            click(proxy, "Stop Recording");
            frame.setRecording(true);
            click(proxy, "Start SSL Proxying");
            assertTrue(config.isDecryptSSL() && read("settings.xml").contains("<decryptSSL>true"));
            config.setDecryptSSL(false);
            click(proxy, "Start Throttling");
            assertTrue(ctx.getProxyManager().isThrottling());
            // a new menu's label starts from the switch's state
            assertNotNull(item(new ProxyMenu("Proxy", frame), "Stop Throttling"));
            ctx.getProxyManager().setThrottling(false);
            click(proxy, "Enable Breakpoints");
            assertTrue(ctx.getTool(IBreakpointsTool.class).isActive());
            ctx.getTool(IBreakpointsTool.class).activate(false);
            assertEquals(List.of(false, false, false, false, true, true), Arrays.stream(new String[] { "Stop Recording", "Start SSL Proxying", "Start Throttling", "Enable Breakpoints",
                    "Windows Proxy", "macOS Proxy" }).map(label -> item(proxy, label) == null).toList());
            assertEquals(List.of("Rewrite...", "Validate", "Import/Export Settings\u2026", "Profiles...", "Publish Gist Settings\u2026"),
                    Arrays.stream(menu("Tools").getMenuComponents()).filter(c -> c instanceof JMenuItem).map(c -> ((JMenuItem) c).getText()).toList());
            return null;
        });
        fetch(port(), "/on?n=1");
        waitFor(() -> frame.getSequenceTable().getRowCount() == 1);
    }

    @Test
    void valueDialogsSaveOnOkAndNotOnCancel() throws Exception {
        JDialog recording = open("Proxy", "Recording Settings");
        ok(recording, () -> set(recording, JSpinner.class, 0, 1));
        fetch(port(), "/a?n=1");
        fetch(port(), "/b?n=1");
        waitFor(() -> frame.getSequenceTable().getRowCount() == 1 && "/b?n=1".equals(frame.getSequenceTable().getValueAt(0, 4)));
        for (String title : new String[] { "External DNS Resolver Settings", "Remote Control Settings" }) {
            assertFalse(onEdt(() -> item(menu("Proxy"), title + "\u2026").isSelected()));
            JDialog dialog = open("Proxy", title);
            ok(dialog, () -> set(dialog, JCheckBox.class, 0, true));
            assertTrue(onEdt(() -> item(menu("Proxy"), title + "\u2026").isSelected()));
        }
        JDialog gist = open("Tools", "Publish Gist Settings");
        onEdt(() -> set(gist, JPasswordField.class, 0, "c4n") + click(gist, "Cancel"));
        assertFalse(read("settings.xml").contains("c4n"));
        JDialog gist2 = open("Tools", "Publish Gist Settings");
        ok(gist2, () -> set(gist2, JPasswordField.class, 0, "t0k"));
        assertTrue(read("settings.xml").contains("<accessToken>t0k</accessToken>"));
    }

    @Test
    void proxyThrottleAccessAndExternalProxySettingsSetTheConfiguration() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int free = probe.getLocalPort();
        probe.close();
        JDialog proxy = open("Proxy", "Proxy Settings");
        ok(proxy, () -> set(proxy, JSpinner.class, 0, free));
        assertEquals(free, port());
        assertTrue(fetch(free, "/moved?n=3").startsWith("HTTP/1.1 200"));
        waitFor(() -> frame.getSequenceTable().getRowCount() == 1 && "/moved?n=3".equals(frame.getSequenceTable().getValueAt(0, 4)));
        assertTrue(read("settings.xml").contains("<port>" + free + "</port>"));

        // the engine's throttling, access control and external proxy are tested in ProxyServerTest
        JDialog throttle = open("Proxy", "Throttle Settings");
        ok(throttle, () -> set(throttle, JSpinner.class, 0, 32) + set(throttle, JSpinner.class, 1, 0));
        assertEquals(32, config.getThrottleBandwidth());
        assertEquals(0, config.getThrottleLatency());
        JDialog access = open("Proxy", "Access Control Settings");
        ok(access, () -> set(access, JTextArea.class, 0, "10.0.0.0/8"));
        assertEquals(List.of("10.0.0.0/8"), config.getAccessControl());
        JDialog external = open("Proxy", "External Proxy Settings");
        ok(external, () -> set(external, JCheckBox.class, 0, true) + set(external, JTextField.class, 0, "127.0.0.1") + set(external, JSpinner.class, 0, 3128));
        assertEquals("127.0.0.1:3128", config.getExternalProxyHost() + ":" + config.getExternalProxyPort());
        assertTrue(onEdt(() -> item(menu("Proxy"), "External Proxy Settings\u2026").isSelected()));
    }

    @Test
    void externalDNSResolverLooksUpHostsAndTheDNSSettingsKeepThem() throws Exception {
        // a DNS server that knows made-up.test as 127.0.0.1, and no other name
        List<String> asked = new CopyOnWriteArrayList<>();
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> {
                byte[] buffer = new byte[512];
                while (!dns.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        dns.receive(packet);
                        Message query = new Message(Arrays.copyOf(buffer, packet.getLength()));
                        var question = query.getQuestion();
                        asked.add(question.getName() + " " + Type.string(question.getType()));
                        Message reply = new Message(query.getHeader().getID());
                        reply.getHeader().setFlag(Flags.QR);
                        reply.addRecord(question, Section.QUESTION);
                        if (!question.getName().toString().equals("made-up.test.")) {
                            reply.getHeader().setRcode(Rcode.NXDOMAIN);
                        } else if (question.getType() == Type.A) {
                            reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.1")), Section.ANSWER);
                        }
                        byte[] answer = reply.toWire();
                        dns.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            responder.start();
            JDialog external = open("Proxy", "External DNS Resolver Settings");
            ok(external, () -> set(external, JCheckBox.class, 0, true) + set(external, JTextField.class, 0, "127.0.0.1:" + dns.getLocalPort()));
            String made = "http://made-up.test:" + origin.getAddress().getPort() + "/dns?n=2";
            assertTrue(fetch(port(), made).startsWith("HTTP/1.1 200"));
            assertTrue(fetch(port(), made).startsWith("HTTP/1.1 200"));
            assertEquals(List.of("made-up.test. A", "made-up.test. AAAA"), asked);
            assertTrue(fetch(port(), "http://nobody.test/").contains("<h1>Unknown Host</h1>"));
            JDialog settings = open("Proxy", "DNS Settings");
            ok(settings, () -> set(settings, JSpinner.class, 0, 0));
            fetch(port(), made);
            fetch(port(), made);
            assertEquals(2 + 2 + 4, asked.size());
        }
    }

    @Test
    void remoteControlAnswersItsHostOnlyWhenOn() throws Exception {
        assertTrue(fetch(port(), "http://xk72-proxy.local/throttling/start").contains("<h1>Unknown Host</h1>"));
        JDialog dialog = open("Proxy", "Remote Control Settings");
        ok(dialog, () -> set(dialog, JCheckBox.class, 0, true));
        String page = fetch(port(), "http://xk72-proxy.local/throttling/start");
        assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("Throttling: on <a href=\"/throttling/stop\">"), page);
        assertNotNull(onEdt(() -> item(menu("Proxy"), "Stop Throttling")));
        assertTrue(fetch(port(), "http://xk72-proxy.local/else").startsWith("HTTP/1.1 404"));
    }

    @Test
    void sslSettingsImportAndRemoveCertificatesAndTheRootIsSaved() throws Throwable {
        ctx.getSSLManager().getCertificateStore().initialise("store".toCharArray());
        for (String host : new String[] { "pem", "p12" }) {
            keytool("-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=" + host + ".test", "-keystore", dir.resolve(host + ".p12").toString(), "-storetype", "PKCS12", "-storepass", "secret");
        }
        KeyStore pem = KeyStore.getInstance("PKCS12");
        pem.load(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("pem.p12"))), "secret".toCharArray());
        File cert = dir.resolve("cert.pem").toFile(), key = dir.resolve("key.pem").toFile(), p12 = dir.resolve("p12.p12").toFile();
        Files.writeString(cert.toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(pem.getCertificate("k").getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.writeString(key.toPath(), "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pem.getKey("k", "secret".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        JDialog dialog = open("Proxy", "SSL Proxying Settings");
        JTable table = (JTable) DialogScript.find(dialog, c -> c instanceof JTable);
        DialogScript answers = new DialogScript().then(JFileChooser.class, c -> {
            c.setSelectedFiles(new File[] { cert, key });
            c.approveSelection();
        }).then(JFileChooser.class, c -> {
            c.setSelectedFile(p12);
            c.approveSelection();
        }).then(JPasswordField.class, f -> {
            f.setText("secret");
            shot("p12-password", f);
            DialogScript.click(SwingUtilities.getWindowAncestor(f), "OK");
        }).start();
        SwingUtilities.invokeAndWait(() -> {
            click(dialog, "Import PEM");
            click(dialog, "Import P12");
        });
        answers.await();
        waitFor(() -> table.getRowCount() == 2);
        shot("ssl-imported", dialog);
        onEdt(() -> {
            assertEquals(List.of("pem.test", "p12.test"), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0)));
            // sorted, the first row shown is the second in the model
            table.setAutoCreateRowSorter(true);
            table.getRowSorter().toggleSortOrder(0);
            table.setRowSelectionInterval(0, 0);
            click(dialog, "Remove");
            assertEquals(List.of(1, "pem.test"), List.of(table.getRowCount(), table.getValueAt(0, 0)));
            table.setRowSelectionInterval(0, 0);
            table.getActionMap().get(table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("DELETE"))).actionPerformed(null);
            assertEquals(0, table.getRowCount());
            return null;
        });
        assertTrue(ctx.getSSLManager().getCertificateStore().getServerCertificates().isEmpty());

        // Save Root Certificate, in each format
        for (String extension : new String[] { "pem", "cer" }) {
            DialogScript answer = new DialogScript().then(JFileChooser.class, c -> {
                Arrays.stream(c.getChoosableFileFilters()).filter(f -> f.getDescription().startsWith(extension.equals("pem") ? "Base 64" : "Binary")).forEach(c::setFileFilter);
                c.setSelectedFile(new File(dir.toFile(), "charles-ssl-proxying-certificate"));
                shot("save-root-" + extension, c);
                DialogScript.click(c, "Save");
            }).start();
            SwingUtilities.invokeAndWait(() -> click(menu("Help"), "Save Charles Root Certificate\u2026"));
            answer.await();
            File file = dir.resolve("charles-ssl-proxying-certificate." + extension).toFile();
            assertTrue(keytool("-printcert", "-file", file.getPath()).contains("CN=xk72 Proxy Root CA"));
            assertEquals(extension.equals("pem"), read(file.getName()).startsWith("-----BEGIN CERTIFICATE-----\n"));
            assertEquals(ctx.getSSLManager().getRootCertificate(), CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))));
        }
    }

    @Test
    void toolsValidateShowsEachResultAndTheStatisticsOfTheSelectedOnes() throws Exception {
        origin.createContext("/page", exchange -> {
            byte[] page = ("<!DOCTYPE html>\n<title>x</title>\n" + (exchange.getRequestURI().getPath().endsWith("bad") ? "<p><bad>" : "")).getBytes(ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // the validation service: an error for the <bad> element
        origin.createContext("/check", exchange -> {
            byte[] answer = (new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).contains("<bad>") ? "3.4-3.8: error: Element bad not allowed here.\n" : "").getBytes(ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length > 0 ? answer.length : -1);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        ctx.getConfiguration().getToolConfiguration(ValidatorConfiguration.class).setServiceURL("http://127.0.0.1:" + origin.getAddress().getPort() + "/check");
        fetch(port(), "/page/ok");
        fetch(port(), "/page/bad");
        waitFor(() -> frame.getSequenceTable().getRowCount() == 2);
        JTable results = onEdt(() -> {
            frame.getSequenceTable().selectAll();
            click(menu("Tools"), "Validate");
            return frame.getSequenceTable();
        });
        java.util.function.Supplier<List<String>> icons = () -> Arrays.asList(NodeIconNames.getIconName((ModelNode) results.getValueAt(0, 0)), NodeIconNames.getIconName((ModelNode) results.getValueAt(1, 0)));
        waitFor(() -> results.getRowCount() == 2 && icons.get().containsAll(List.of("valid", "invalid")));
        java.util.function.Supplier<String> shown = () -> {
            JTable view = (JTable) DialogScript.find(frame, c -> c instanceof JTreeTable && c.isShowing());
            return view == null ? "" : java.util.stream.IntStream.range(0, view.getRowCount()).mapToObj(r -> view.getValueAt(r, 0) + "=" + view.getValueAt(r, 1)).toList().toString();
        };
        onEdt(() -> {
            results.setRowSelectionInterval(icons.get().indexOf("invalid"), icons.get().indexOf("invalid"));
            return null;
        });
        waitFor(() -> shown.get().contains("Result=Invalid, Errors=1, Line 3, Column 4=Element bad not allowed here."));
        onEdt(() -> {
            results.selectAll();
            return null;
        });
        waitFor(() -> shown.get().contains("Valid=1, Invalid=1, Failed=0, Errors=1"));
    }

    @Test
    void importExportRoundTripsAndProfilesSwitch() throws Throwable {
        JDialog dialog = open("Tools", "Import/Export Settings");
        DialogScript answers = new DialogScript();
        for (int i = 0; i < 2; i++) {
            answers.then(JFileChooser.class, c -> {
                c.setSelectedFile(dir.resolve("exported.xml").toFile());
                c.approveSelection();
            });
        }
        answers.start();
        SwingUtilities.invokeAndWait(() -> click(dialog, "Export Settings\u2026"));
        config.setThrottleBandwidth(999);
        onEdt(() -> click(menu("Proxy"), "Start SSL Proxying"));
        SwingUtilities.invokeAndWait(() -> click(dialog, "Import Settings\u2026"));
        answers.await();
        // taken into the settings objects in use, whose listeners hear of it
        assertSame(config, ctx.getConfiguration().getProxyConfiguration());
        assertEquals(64, config.getThrottleBandwidth());
        assertNotNull(onEdt(() -> item(menu("Proxy"), "Start SSL Proxying")));
        JDialog profiles = open("Tools", "Profiles");
        for (int bandwidth : new int[] { 10, 20 }) {
            config.setThrottleBandwidth(bandwidth);
            onEdt(() -> set(profiles, JTextField.class, 0, "kb" + bandwidth) + click(profiles, "Save"));
        }
        for (int bandwidth : new int[] { 10, 20, 10 }) {
            onEdt(() -> {
                ((JList<?>) DialogScript.find(profiles, c -> c instanceof JList)).setSelectedIndex(bandwidth / 10 - 1);
                return click(profiles, "Switch To");
            });
            assertEquals(bandwidth, config.getThrottleBandwidth());
        }
    }

    private int port() {
        return ctx.getProxyManager().getServer().getLocalPort();
    }

    private String read(String file) throws IOException {
        return Files.readString(dir.resolve(file), ISO_8859_1);
    }

    /** A GET through the proxy on the port to the origin, or to the URL; the whole response. */
    private String fetch(int port, String path) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(("GET " + (path.startsWith("http:") ? path : "http://127.0.0.1:" + origin.getAddress().getPort() + path) + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    private JMenu menu(String name) {
        return Arrays.stream(frame.getJMenuBar().getSubElements()).map(JMenu.class::cast).filter(m -> m.getText().equals(name)).findFirst().orElseThrow();
    }

    private static JMenuItem item(JMenu menu, String text) {
        return Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())).map(JMenuItem.class::cast).findFirst().orElse(null);
    }

    private static String click(Container in, String text) {
        if (in instanceof JMenu) {
            item((JMenu) in, text).doClick();
        } else {
            DialogScript.click(in, text);
        }
        return "";
    }

    /** Opens the dialog through its menu item, waits for it, and takes its picture. */
    private JDialog open(String menu, String title) throws Exception {
        onEdt(() -> click(menu(menu), title + (title.equals("Profiles") ? "..." : "\u2026")));
        java.util.function.Supplier<Optional<Window>> shown = () -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())).findFirst();
        waitFor(() -> shown.get().isPresent());
        shot(title.replaceAll("\\W", ""), shown.get().get());
        return (JDialog) shown.get().get();
    }

    /** Fills the dialog in, and saves it with OK. */
    private static void ok(JDialog dialog, Callable<String> fill) throws Exception {
        onEdt(() -> fill.call() + click(dialog, "OK"));
        waitFor(() -> !dialog.isShowing());
    }

    /** Sets the value of the index-th component of exactly the type. */
    private static String set(Container in, Class<? extends JComponent> type, int index, Object value) {
        List<Component> found = new ArrayList<>();
        DialogScript.find(in, c -> c.getClass() == type && !found.add(c));
        Component c = found.get(index);
        if (c instanceof JSpinner spinner) {
            spinner.setValue(value);
        } else if (c instanceof JCheckBox box) {
            box.setSelected((Boolean) value);
        } else {
            ((javax.swing.text.JTextComponent) c).setText((String) value);
        }
        return "";
    }

    /** With -Dshots=DIR, a picture of the screen (Xvfb, imagemagick's import) once the window is painted. */
    private static void shot(String name, Component window) {
        if (System.getProperty("shots") != null) {
            assertDoesNotThrow(() -> {
                Thread.sleep(SwingUtilities.isEventDispatchThread() ? 0 : 300);
                com.xk72.charles.gui.utils.UIUtils.runOnEventThread(() -> SwingUtilities.getRootPane(window).paintImmediately(0, 0, 4000, 4000));
                return new ProcessBuilder("import", "-window", "root", new File(System.getProperty("shots"), name + ".png").getPath()).start().waitFor();
            });
        }
    }

    private static String keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
