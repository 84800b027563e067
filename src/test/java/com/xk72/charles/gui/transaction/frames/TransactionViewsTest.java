/*
 * Tests the transaction views through one shared TransactionViews, built once on the event thread
 * with a View menu registered under "view". Transactions are made in memory by the tx, fields and
 * response helpers. A test shows one, then selects a request or response viewer tab and polls
 * until the expected component has loaded, reading its text, table rows or image on the event
 * thread. Settings tests save through their panels, then recreate the context from the same file
 * to see that the values persisted. A last test moves the static switch time of
 * DelayedViewSwitcher and restores it afterwards.
 */
package com.xk72.charles.gui.transaction.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.HighlightConfiguration.HighlightRule;
import com.xk72.charles.gui.FocusedHosts;
import com.xk72.charles.gui.HighlightManager;
import com.xk72.charles.gui.SplashWindow;
import com.xk72.charles.gui.actions.ActionRegistry;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.settings.FocusSettingsPanel;
import com.xk72.charles.gui.settings.HighlightSettingsPanel;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.sf.image4j.codec.ico.ICOEncoder;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transaction views through TransactionViews, the entry point the session window calls, on
 * transactions made here.
 */
class TransactionViewsTest {

    /**
     * Holds the settings file. The mappings test builds a second context from it to prove that
     * saved settings are read back.
     */
    @TempDir
    static Path dir;
    /**
     * Static, so the overview test can list the items the transaction frame added to it.
     */
    static ViewMenu menu;
    static TransactionViews views;

    @BeforeAll
    static void start() throws Exception {
        new CharlesContext(dir.resolve("settings.xml").toFile());
        ActionRegistry registry = new ActionRegistry();
        // The menu is registered before TransactionViews is created, so the frame finds it in the
        // registry and adds its items.
        views = edt(() -> {
            menu = new ViewMenu("View");
            registry.put("view", menu);
            return new TransactionViews(null, registry);
        });
    }

    static <T> T edt(Callable<T> c) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !edt(condition::getAsBoolean); Thread.sleep(30)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static <T extends Component> T find(Component root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /**
     * Depth-first search in component order, root first; it returns the first match, or null when
     * nothing matches.
     */
    static Component find(Component root, Predicate<Component> match) {
        if (match.test(root)) {
            return root;
        }
        for (Component c : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            if (find(c, match) != null) {
                return find(c, match);
            }
        }
        return null;
    }

    static AbstractButton button(Component root, String text) {
        return (AbstractButton) find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    static Transaction tx(HttpFields request, HttpFields response, byte[] body) {
        Transaction t = new Transaction();
        t.setMethod("GET");
        t.setProtocol("http");
        t.setProtocolVersion("HTTP/1.1");
        t.setHost("www.example.com");
        t.setPath("/index");
        t.setStatus(ProxyEventStatus.COMPLETE);
        t.setStartTime(new Date(1000));
        t.setEndTime(new Date(1250));
        t.setRequestHeader(request);
        t.setResponseHeader(response);
        t.setResponseBody(body);
        t.setResponseSize(body != null ? body.length : 0);
        return t;
    }

    /**
     * The varargs must alternate name and value, so their count is even. A null first line leaves
     * the fields with only their named entries.
     */
    static HttpFields fields(HttpFields f, String firstLine, String... nameValues) {
        f.setFirstLine(firstLine);
        for (int i = 0; i < nameValues.length; i += 2) {
            f.addField(nameValues[i], nameValues[i + 1]);
        }
        return f;
    }

    static Transaction response(String contentType, byte[] body, String... more) {
        // Content-Type always comes first, followed by any extra name, value pairs.
        List<String> nv = new ArrayList<>(List.of("Content-Type", contentType));
        Collections.addAll(nv, more);
        // The request header has the HTTP/1.1 first line and a Host field; the response header
        // says 200 OK.
        return tx(fields(new HttpFields(), "GET /index HTTP/1.1", "Host", "www.example.com"), fields(new HttpFields(), "HTTP/1.1 200 OK", nv.toArray(new String[0])), body);
    }

    /** Shows the transaction, through the splash window once past the licence gate's time. */
    static void show(Transaction t) throws Exception {
        // The wait matters because the views may switch after a delay, so this returns only once
        // the frame shows this transaction.
        SwingUtilities.invokeAndWait(() -> views.show(t));
        waitUntil(() -> views.getTransactionFrame().getCurrentValue() == t);
    }

    /** Shows the transaction, selects the tab of the side, and waits until it shows a T. */
    static <T extends Component> T load(Transaction t, int flags, String title, Class<T> type) throws Exception {
        show(t);
        // Flag 1 selects the request tab; any other value selects the response tab.
        TransactionTab side = flags == 1 ? views.getTransactionFrame().requestResponseTabs.requestTab() : views.getTransactionFrame().requestResponseTabs.responseTab();
        Object[] found = new Object[1];
        waitUntil(() -> {
            // Every viewer's component is a JTabbedPane. All the viewers are searched, so if
            // several have the title, the last one wins.
            for (TransactionViewer viewer : side.getViewers()) {
                JTabbedPane tabs = (JTabbedPane) viewer.getComponent();
                int i = tabs.indexOfTab(title);
                if (i >= 0) {
                    tabs.setSelectedIndex(i);
                    found[0] = find(tabs.getComponentAt(i), type);
                }
            }
            // A text component with empty text is treated as not yet loaded, so a view that is
            // still loading is not returned.
            return found[0] != null && (!(found[0] instanceof JTextComponent) || !((JTextComponent) found[0]).getText().isEmpty());
        });
        return type.cast(found[0]);
    }

    static String text(Transaction t, int flags, String title, Class<? extends JTextComponent> type) throws Exception {
        JTextComponent c = load(t, flags, title, type);
        return edt(c::getText);
    }

    /**
     * Each row becomes column 0 and column 1 joined by "="; a null name prints as "null", as it
     * does for a header first line.
     */
    static List<String> rows(JTable table) throws Exception {
        return edt(() -> {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                rows.add(table.getValueAt(r, 0) + "=" + table.getValueAt(r, 1));
            }
            return rows;
        });
    }

    @Test
    void overviewShowsUrlStatusMethodProtocolTimingsAndSizes() throws Exception {
        Transaction t = response("text/plain", "hello".getBytes());
        show(t);
        // The 250 ms comes from the start and end times set in tx, and the 5 bytes from "hello".
        List<String> rows = rows(views.getTransactionFrame().overviewView.getTreeTable());
        assertTrue(rows.contains("URL=http://www.example.com/index"), rows.toString());
        assertTrue(rows.containsAll(List.of("Status=COMPLETE", "Response Code=200 OK", "Method=GET", "Protocol=HTTP/1.1", "Duration=250 ms", "Response Body=5 bytes")), rows.toString());
        // the View menu got the transaction frame's items; an unknown find location is ignored
        List<String> items = edt(() -> {
            // A null item, which is a separator, is listed as "-".
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < menu.getItemCount(); i++) {
                texts.add(menu.getItem(i) != null ? menu.getItem(i).getText() : "-");
            }
            return texts;
        });
        assertTrue(items.containsAll(List.of("Overview", "Request", "Response", "Notes", "View Request As", "View Response As")), items.toString());
        SwingUtilities.invokeAndWait(() -> views.getTransactionFrame().selectHit(new ModelNodeHit(t, 32, 0, 1, "x")));
    }

    @Test
    void headersHaveTheFirstLineForHttp1AndNoneForHttp2() throws Exception {
        Transaction t = response("text/plain", "hi".getBytes());
        JTable table = load(t, 1, "Headers", JTable.class);
        // An HTTP/1 header table starts with the first line, which has a null name.
        assertEquals(List.of("null=GET /index HTTP/1.1", "Host=www.example.com"), rows(table));
        assertEquals("null=HTTP/1.1 200 OK", rows(load(t, 2, "Headers", JTable.class)).get(0));
        // HTTP/2 fields have no first line, so only the pseudo-headers are listed.
        Transaction h2 = tx(fields(new Http2Fields(), null, ":method", "GET", ":path", "/index"), null, null);
        assertEquals(List.of(":method=GET", ":path=/index"), rows(load(h2, 1, "Headers", JTable.class)));
    }

    @Test
    void rawTextAndHexShowTheMessageTheDecodedTextAndTheBytes() throws Exception {
        // In ISO-8859-1, é is the single byte e9, so the hex shows 63 61 66 e9, and the ASCII
        // column shows that non-ASCII byte as a dot.
        Transaction t = response("text/plain; charset=ISO-8859-1", "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(text(t, 2, "Raw", JTextComponent.class).contains("Content-Type: text/plain; charset=ISO-8859-1"));
        assertEquals("caf\u00e9", text(t, 2, "Text", RSyntaxTextArea.class));
        String hex = text(t, 2, "Hex", HexAsciiTextPane.class);
        assertTrue(hex.startsWith("00000000  63 61 66 e9") && hex.trim().endsWith("caf."), hex);
    }

    @Test
    void gzipShowsDecodedTextAndEncodedBytesAndAShortRequestWaits() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are complete before they are
        // read.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("zipped text".getBytes());
        }
        Transaction t = response("text/plain", gz.toByteArray(), "Content-Encoding", "gzip");
        assertEquals("zipped text", text(t, 2, "Text", RSyntaxTextArea.class));
        // The Compressed tab shows the encoded bytes, which start with the gzip magic 1f 8b.
        assertTrue(text(t, 2, "Compressed", HexAsciiTextPane.class).startsWith("00000000  1f 8b"));
        // a request body cut short while it is still arriving: its own sizes, not the response's
        Transaction cut = response("text/plain", null);
        cut.getRequestHeader().addField("Content-Encoding", "gzip");
        cut.getRequestHeader().addField("Content-Length", "1000");
        cut.setRequestBody(java.util.Arrays.copyOf(gz.toByteArray(), 12));
        cut.setRequestSize(12);
        cut.setStatus(ProxyEventStatus.REQUEST);
        JLabel label = load(cut, 1, "Text", JLabel.class);
        assertEquals("Please wait\u2026 Downloaded 12 bytes of 1000 bytes.", edt(label::getText));
    }

    @Test
    void htmlCssAndJavaScriptArePrettyPrintedUnlessTheyFailToFormat() throws Exception {
        // HTML is indented two spaces per level and keeps text/html as the syntax style.
        RSyntaxTextArea html = load(response("text/html", "<html><body><p>Hi</p></body></html>".getBytes()), 2, "HTML", RSyntaxTextArea.class);
        assertEquals("<html>\n  <body>\n    <p>\n      Hi\n    </p>\n  </body>\n</html>\n", edt(html::getText));
        assertEquals("text/html", edt(html::getSyntaxEditingStyle));
        // CSS and JavaScript are indented four spaces, and each statement keeps its own spacing.
        assertEquals("a {\n    color:red;\n    margin:0\n}\n", text(response("text/css", "a{color:red;margin:0}".getBytes()), 2, "CSS", RSyntaxTextArea.class));
        assertEquals("function f(a) {\n    return a+1;\n}\nvar x=f(2);\n",
                text(response("application/javascript", "function f(a){return a+1;}var x=f(2);".getBytes()), 2, "JavaScript", RSyntaxTextArea.class));
        // An unterminated string cannot be formatted, so the source is shown unchanged.
        assertEquals("var s='abc", text(response("application/javascript", "var s='abc".getBytes()), 2, "JavaScript", RSyntaxTextArea.class));
    }

    @Test
    void pngIcoAndWebpShowTheirImagesAndABrokenImageAMessage() throws Exception {
        // A 7 by 5 PNG, a two-image ICO at 16 and 32 pixels, and a WebP resource that is 4 pixels
        // wide. Bytes that are not an image give a message instead.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream ico = new ByteArrayOutputStream();
        ICOEncoder.write(List.of(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)), ico);
        byte[] webp = getClass().getClassLoader().getResourceAsStream("sample.webp").readAllBytes();
        ImagePanel png7 = load(response("image/png", png.toByteArray()), 2, "Image", ImagePanel.class);
        assertEquals(7, (int) edt(() -> png7.getImage().getWidth(null)));
        assertTrue(edt(load(response("image/x-icon", ico.toByteArray()), 2, "Image", MultiImagePanel.class)::hasImages));
        ImagePanel webp4 = load(response("image/webp", webp), 2, "Image", ImagePanel.class);
        assertEquals(4, (int) edt(() -> webp4.getImage().getWidth(null)));
        ImagePanel broken = load(response("image/png", "not an image".getBytes()), 2, "Image", ImagePanel.class);
        assertTrue(edt(broken::getMessage).startsWith("The image data could not be read"));
    }

    @Test
    void basicCredentialsAreDecodedAndADigestChallengeListsItsParameters() throws Exception {
        // Digest challenge on the response side and Basic credentials on the request side. The
        // credentials view decodes the Base64 user and password into rows.
        Transaction t = response("text/plain", null, "WWW-Authenticate", "Digest realm=\"r@x\", qop=\"auth\", nonce=\"abc\"");
        t.getRequestHeader().addField("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes()));
        assertTrue(rows(load(t, 1, "Authentication", JTreeTable.class)).containsAll(List.of("User ID=alice", "Password=s3cret")));
        assertTrue(rows(load(t, 2, "Authentication", JTreeTable.class)).containsAll(List.of("realm=r@x", "qop=auth", "nonce=abc")));
    }

    @Test
    void viewMenuHighlightFocusAndViewerMappings() throws Exception {
        // Highlight: a rule colours the matching host's transaction, the node property the table paints
        Session session = new Session();
        // The first transaction is added before the rule is saved and the second one after, so the
        // colour on the first shows that saved rules reach transactions already in the session.
        Transaction hit = response("text/plain", null);
        Transaction other = response("text/plain", null);
        other.setHost("other.org");
        session.addTransaction(hit);
        edt(() -> {
            HighlightManager.getInstance().watch(session);
            HighlightSettingsPanel panel = new HighlightSettingsPanel();
            panel.getRules().add(new HighlightRule("*.example.com", HighlightSettingsPanel.COLORS[3]));
            return panel.save();
        });
        session.addTransaction(other);
        // The property holds a Color made from the palette entry. other.org does not match
        // *.example.com, so that transaction gets no colour.
        assertEquals(new Color(HighlightSettingsPanel.COLORS[3]), hit.getProperty("HighlightManager.Color"));
        assertNull(other.getProperty("HighlightManager.Color"));
        // Focus: the hosts are kept
        FocusSettingsPanel focus = edt(() -> new FocusSettingsPanel(FocusedHosts.getInstance().getFocusConfiguration()));
        // Blank lines and surrounding spaces are dropped, which gives a.com and b.com; this is
        // checked after the reload below.
        find(find(focus, javax.swing.JScrollPane.class), javax.swing.JTextArea.class).setText("a.com\n\n b.com ");
        assertTrue(focus.save());
        // Viewer Mappings, through the dialog: x-foo is viewed as HTML and the mapping is saved
        TransactionViewerContentTypeManager.SettingsPanel mappings = edt(TransactionViewerContentTypeManager.SettingsPanel::new);
        // invokeLater, because Add opens a modal dialog that would block an invokeAndWait.
        SwingUtilities.invokeLater(() -> {
            button(mappings, "Enable Viewer Mappings").doClick();
            button(mappings, "Add").doClick(); // a modal dialog
        });
        // The dialog is found as the showing window that has a text field.
        waitUntil(() -> openDialog() != null);
        edt(() -> {
            Window d = openDialog();
            find(d, JTextField.class).setText("application/x-foo");
            find(d, JComboBox.class).setSelectedItem(TransactionViewer.ViewerContentType.HTML);
            button(d, "OK").doClick();
            return null;
        });
        assertEquals("<b>\n  x\n</b>\n", text(response("application/x-foo", "<b>x</b>".getBytes()), 2, "HTML", RSyntaxTextArea.class));
        // A new context read from the same settings file shows that the mapping, its enabled state
        // and the focus hosts were saved.
        new CharlesContext(dir.resolve("settings.xml").toFile());
        assertEquals("application/x-foo", TransactionViewerContentTypeManager.getMappingConfiguration().getMappings().get(0).getContentType());
        assertTrue(TransactionViewerContentTypeManager.getMappingConfiguration().isToolEnabled());
        assertEquals(List.of("a.com", "b.com"), FocusedHosts.getInstance().getFocusConfiguration().getHosts());
        // ViewMenu: a separator is allowed again after reset
        int before = edt(() -> {
            // After reset the menu must accept a separator again, so adding one raises the count
            // by exactly one.
            menu.addSeparator();
            menu.reset();
            return menu.getMenuComponentCount();
        });
        assertEquals(before + 1, (int) edt(() -> {
            menu.addSeparator();
            return menu.getMenuComponentCount();
        }));
    }

    /**
     * Returns the first showing window that contains a text field, or null if there is none.
     */
    static Window openDialog() {
        return List.of(Window.getWindows()).stream().filter(w -> w.isShowing() && find(w, JTextField.class) != null).findFirst().orElse(null);
    }

    @Test
    void pastTheGateAViewGoesThroughTheSplashWindowAndThenShows() throws Exception {
        Transaction t = response("text/plain", "late".getBytes());
        // The field is static and shared with the other tests, so it is restored in finally.
        long saved = DelayedViewSwitcher.lastSwitchTime;
        // Moves the last switch back so that show goes through the splash window: the frame shows
        // nothing at once, the splash appears, then the transaction is shown and the splash is
        // hidden.
        DelayedViewSwitcher.lastSwitchTime = System.currentTimeMillis() - 240321L;
        try {
            SwingUtilities.invokeAndWait(() -> views.show(t));
            assertNull(views.getTransactionFrame().getCurrentValue());
            assertTrue(edt(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof SplashWindow && w.isShowing())));
            waitUntil(() -> views.getTransactionFrame().getCurrentValue() == t);
            assertFalse(edt(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof SplashWindow && w.isShowing())));
            // Once the delayed switch has happened, no value is left pending.
            assertNull(DelayedViewSwitcher.pendingValue);
        } finally {
            DelayedViewSwitcher.lastSwitchTime = saved;
        }
    }
}
