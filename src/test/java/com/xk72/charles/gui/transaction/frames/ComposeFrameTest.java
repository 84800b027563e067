/*
 * Drives the Compose frame in a real window against an HttpServer on a loopback port, and checks
 * that edits made in the URL field and in the text, form, Set-Cookie, XML and protobuf editors are
 * saved into the editable transaction and sent as typed. It also checks that bad input is refused
 * with a message. The settings context, server, counters and session are static and shared by
 * every test, while each test gets a fresh frame and window. Swing work goes through edt and run,
 * which block until the event thread has finished. Results that arrive on other threads are polled
 * with waitUntil.
 */
package com.xk72.charles.gui.transaction.frames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.BytesValue;
import com.google.protobuf.Duration;
import com.google.protobuf.Field;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.DialogScript;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtobufTableCellEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.EditableURLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.protobuf.MessageTreeTableModel;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.MessageContext;
import com.xk72.proxy.http.HttpFields;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Compose frame and its editors, executing against a server on a loopback port.
 */
class ComposeFrameTest {

    /**
     * Holds the settings file for the context created once for the whole class.
     */
    @TempDir
    static Path dir;
    static HttpServer server;
    /**
     * Counts every exchange the server handles, so a test can show that a refused request never
     * reached it.
     */
    static final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's thread and read from the test and event threads. Its format is
     * method, request Content-Type and body, separated by single spaces; a missing Content-Type
     * shows as null.
     */
    static volatile String received;
    /**
     * Set by the frame's selection listener; the Cancel test reads it to see which node the frame
     * selected.
     */
    static volatile ModelNode selected;
    /**
     * The editable transactions are added to this session before they are shown. Because it is
     * shared, transactions from earlier tests remain in it.
     */
    static final Session session = new Session();
    ComposeFrame frame;
    JFrame window;

    @BeforeAll
    static void start() throws Exception {
        // Built only for what its constructor does, with settings kept in the temporary directory;
        // the instance itself is not stored.
        new CharlesContext(dir.resolve("settings.xml").toFile());
        // Port 0 lets the system choose a free port, which the tests read back from getAddress; a
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. It records the request, then answers 201 with an X-Test
        // header and the five bytes "hello".
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only /cookie gets the two Set-Cookie headers that the Set-Cookie editor test
            // expects.
            if (exchange.getRequestURI().getPath().equals("/cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "id=1; Path=/; HttpOnly");
                exchange.getResponseHeaders().add("Set-Cookie", "theme=dark; Max-Age=60");
            }
            exchange.getResponseHeaders().add("X-Test", "yes");
            // The declared length of 5 matches the byte count of "hello" written next.
            exchange.sendResponseHeaders(201, 5);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    @BeforeEach
    void open() throws Exception {
        // The frame is built on the event thread. Its listener stores the node the frame asks to
        // select and reports success; hit selection is ignored.
        frame = edt(() -> new ComposeFrame(new NodeSelectionListener() {
            public boolean select(ModelNode node) {
                selected = node;
                return true;
            }

            public void select(ModelNodeHit hit) {
            }
        }));
        // A visible window is needed because the default ready check in tab waits for text areas
        // to be showing.
        run(() -> {
            window = new JFrame("Compose");
            window.add(frame.createComponent());
            window.setSize(900, 800);
            window.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Each test's window is disposed here, so the next test starts with a frame of its own.
        run(window::dispose);
    }

    /**
     * Wrapping the callable in a FutureTask lets a value come back from invokeAndWait. task.get
     * rethrows any failure inside an ExecutionException, so a failing assertion run this way still
     * fails the test.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * The condition is evaluated on the event thread every 30 ms. The deadline is checked before
     * each sleep, so the test fails about ten seconds after it starts waiting.
     */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !edt(condition::getAsBoolean); Thread.sleep(30)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * Builds a source transaction for the path on the server's port, with the given method and
     * content type. The source and an editable copy of it are added to the shared session, and the
     * copy is shown. The copy is returned because edits and Execute act on it, not on the source.
     */
    EditableTransaction compose(String method, String path, String contentType, String body) throws Exception {
        // A null content type is passed through unchanged; several tests use that for GET.
        Transaction source = AbstractComposeAction.buildTransaction(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), method, contentType, "HTTP/1.1");
        source.setRequestBody(body.getBytes(StandardCharsets.UTF_8));
        session.addTransaction(source);
        EditableTransaction et = new EditableTransaction(source);
        session.addEditableTransaction(et);
        show(et);
        return et;
    }

    /** Shows the transaction, through the splash window once past the licence gate's time. */
    void show(EditableTransaction et) throws Exception {
        // Both calls run in one event-thread task. The wait below then also covers a show that
        // finishes later, as it does through the splash window.
        run(() -> {
            frame.clear();
            frame.show(et);
        });
        waitUntil(() -> frame.getCurrentValue() == et);
    }

    Component component(String text) {
        return DialogScript.find(frame.createComponent(), c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())
                || c instanceof JTextField && ((JTextField) c).getText().startsWith(text));
    }

    /** Selects the tab of the title and waits until it holds a T. */
    <T extends Component> T tab(String title, Class<T> type) throws Exception {
        // By default a text area is ready only once it is showing; any other type is ready as soon
        // as it is found.
        return tab(title, type, c -> !(c instanceof RSyntaxTextArea) || c.isShowing());
    }

    /**
     * Selects the tab of the title and waits until it holds a T that is ready. It is looked up
     * again on each try, so a view that a later load replaces is never the one returned.
     */
    <T extends Component> T tab(String title, Class<T> type, Predicate<T> ready) throws Exception {
        Object[] found = new Object[1];
        waitUntil(() -> {
            // The tabbed pane is the one that has a tab with this title. The tab is selected on
            // every try, before its content is searched.
            JTabbedPane tabs = (JTabbedPane) DialogScript.find(frame.createComponent(), c -> c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab(title) >= 0);
            if (tabs != null) {
                tabs.setSelectedIndex(tabs.indexOfTab(title));
                found[0] = DialogScript.find(tabs.getComponentAt(tabs.indexOfTab(title)), type::isInstance);
            }
            return found[0] != null && ready.test(type.cast(found[0]));
        });
        return type.cast(found[0]);
    }

    void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) component(text)).doClick());
    }

    /** Runs the action on the event thread while a script reads and closes the message it shows. */
    static String refused(Runnable action) throws Throwable {
        // The script is started before the action is posted, so it is already waiting when the
        // option pane appears. It records the message and presses OK.
        String[] message = new String[1];
        DialogScript script = new DialogScript().then(JOptionPane.class, p -> {
            message[0] = String.valueOf(p.getMessage());
            DialogScript.click(p, "OK");
        }).start();
        // invokeLater rather than invokeAndWait: the action opens a modal message, which would
        // otherwise block this thread before script.await is reached.
        SwingUtilities.invokeLater(action);
        script.await();
        // An empty task on the event thread lets the rest of the action, which runs after the
        // modal message closes, finish before the message is returned.
        edt(() -> null);
        return message[0];
    }

    @Test
    void executesGetAndPostTypedInTheTextEditor() throws Exception {
        // GET with no content type and an empty body. The Text tab is chosen before Execute so
        // that the response shows up in a text area.
        EditableTransaction get = compose("GET", "/get", null, "");
        tab("Text", RSyntaxTextArea.class);
        click("Execute");
        waitUntil(() -> get.getResponseStatus() == 201 && DialogScript.find(frame.createComponent(),
                c -> c instanceof RSyntaxTextArea && ((RSyntaxTextArea) c).getText().equals("hello")) != null);
        assertEquals("yes", get.getResponseHeader().getField("X-Test"));
        assertEquals("hello", new String(get.getResponseBody(), StandardCharsets.UTF_8));
        assertTrue(received.startsWith("GET "));

        // The second transaction is shown in the same frame. Waiting on received works because the
        // server replaces it on every request.
        compose("POST", "/post", "text/plain", "");
        RSyntaxTextArea text = tab("Text", RSyntaxTextArea.class);
        run(() -> text.setText("typed body"));
        click("Execute");
        waitUntil(() -> "POST text/plain typed body".equals(received));
    }

    @Test
    void formEditorAddsRemovesReordersAndReencodes() throws Exception {
        // Form trace: rows a=1, b=2; Add appends c d=3&4; Remove on row 0 leaves b, c d; Up on row
        // 1 gives c d, b. URL encoding turns the space into + and & into %26, which gives
        // c+d=3%264&b=2.
        compose("POST", "/form", "application/x-www-form-urlencoded", "a=1&b=2");
        JTable table = tab("Form", JTable.class);
        // Waits for the editable model as well as the two rows, so the edits below reach a table
        // that can change the body.
        waitUntil(() -> table.getModel() instanceof EditableURLEncodedParserTableModel && table.getRowCount() == 2);
        assertEquals("a", edt(() -> table.getValueAt(0, 0)));
        run(() -> {
            // Add, Remove and Up are searched for only inside the selected form panel.
            Component panel = ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, table)).getSelectedComponent();
            DialogScript.click((java.awt.Container) panel, "Add");
            table.setValueAt("c d", 2, 0);
            table.setValueAt("3&4", 2, 1);
            table.getSelectionModel().setSelectionInterval(0, 0);
            DialogScript.click((java.awt.Container) panel, "Remove");
            table.getSelectionModel().setSelectionInterval(1, 1);
            DialogScript.click((java.awt.Container) panel, "Up");
        });
        click("Execute");
        waitUntil(() -> "POST application/x-www-form-urlencoded c+d=3%264&b=2".equals(received));
    }

    @Test
    void setCookieEditorShowsAttributesAndRewritesHeaders() throws Exception {
        // Execute comes first, because the Set-Cookie editor edits the response headers that the
        // /cookie reply fills in.
        EditableTransaction et = compose("GET", "/cookie", null, "");
        click("Execute");
        waitUntil(() -> et.getResponseStatus() == 201);
        JTreeTable table = tab("Set Cookie", JTreeTable.class);
        // The asserted rows put each cookie in eight rows, 0 to 7 and 8 to 15. The offsets are: 0
        // name and value, 2 Max-Age, 4 Path, 5 Secure, 6 HttpOnly.
        waitUntil(() -> table.getRowCount() == 16);
        run(() -> {
            assertEquals("id", table.getValueAt(0, 0));
            assertEquals("/", table.getValueAt(4, 1));
            assertEquals(Boolean.TRUE, table.getValueAt(6, 1));
            assertEquals("60", table.getValueAt(10, 1));
            // Changes id's value to 2 and turns on Secure for theme, which is offset 5 in its
            // block. isValid then writes both changes back into the response headers.
            table.setValueAt("2", 0, 1);
            table.setValueAt(Boolean.TRUE, 13, 1);
            assertTrue(frame.transactionEditor.isValid());
        });
        assertArrayEquals(new String[] { "id=2; Path=/; HttpOnly", "theme=dark; Max-Age=60; Secure" }, et.getResponseHeader().getFieldValues("Set-Cookie"));
    }

    @Test
    void xmlAndProtobufEditsAreSavedAndBadTextIsRefused() throws Throwable {
        EditableTransaction xml = compose("POST", "/xml", "text/xml", "<a/>");
        RSyntaxTextArea xmlText = tab("XML Text", RSyntaxTextArea.class);
        waitUntil(() -> xmlText.getText().equals("<a/>"));
        // Setting the text and saving with isValid run in one event-thread task, so the body read
        // below already holds the edit.
        edt(() -> {
            xmlText.setText("<a>1</a>");
            return frame.transactionEditor.isValid();
        });
        assertEquals("<a>1</a>", new String(xml.getRequestBody(), StandardCharsets.UTF_8));

        // The messageType parameter gives the protobuf type the viewers decode the body as.
        String type = "application/x-protobuf; messageType=google.protobuf.Duration";
        EditableTransaction pb = compose("POST", "/pb", type, "");
        // The body is set after the frame has shown the empty one; protobuf() shows the
        // transaction again so that the new bytes are loaded.
        pb.setRequestBody(Duration.newBuilder().setSeconds(5).build().toByteArray());
        assertEquals("seconds: 7", protobuf(pb, "seconds: 5", "seconds: 7"));
        assertArrayEquals(Duration.newBuilder().setSeconds(7).build().toByteArray(), pb.getRequestBody());

        // Two length-prefixed Duration messages. The text view shows them joined by SEPARATOR, and
        // typed text with a SEPARATOR is saved back as two length-prefixed messages, here seconds
        // 3 then nanos 4.
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        Duration.newBuilder().setSeconds(1).build().writeDelimitedTo(two);
        Duration.newBuilder().setSeconds(2).build().writeDelimitedTo(two);
        EditableTransaction delimited = compose("POST", "/pb", type + "; delimited=true", "");
        delimited.setRequestBody(two.toByteArray());
        protobuf(delimited, "seconds: 1\n" + com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer.SEPARATOR + "seconds: 2", "seconds: 3\n"
                + com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer.SEPARATOR + "nanos: 4\n");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Duration.newBuilder().setSeconds(3).build().writeDelimitedTo(expected);
        Duration.newBuilder().setNanos(4).build().writeDelimitedTo(expected);
        assertArrayEquals(expected.toByteArray(), delimited.getRequestBody());

        // The array reference is kept, so assertSame can show that the refused save did not store
        // a new body.
        byte[] before = delimited.getRequestBody();
        RSyntaxTextArea text = tab("Protobuf Text", RSyntaxTextArea.class);
        run(() -> text.setText("seconds: x"));
        boolean[] valid = { true };
        // isValid runs inside refused because it shows a modal error. Its result goes through an
        // array because the lambda cannot assign to a local.
        assertTrue(refused(() -> valid[0] = frame.transactionEditor.isValid()).startsWith("Failed to parse and serialise Protobuf message"));
        assertFalse(valid[0]);
        assertSame(before, delimited.getRequestBody());
    }

    @Test
    void protobufTableEditsAValueAndRefusesABadOne() throws Throwable {
        String type = "application/x-protobuf; messageType=google.protobuf.Duration";
        EditableTransaction pb = compose("POST", "/pbtable", type, "");
        // The table of the empty body is shown first, so no load of it is left to replace the new one.
        tab("Protobuf", JTreeTable.class, t -> t.getRowCount() == 1);
        // A new body is set, and the transaction is shown again so that the table is rebuilt from
        // it.
        pb.setRequestBody(Duration.newBuilder().setSeconds(5).build().toByteArray());
        show(pb);
        // Ready means the message row plus the seconds field in row 1, with the value 5 in column
        // 2.
        JTreeTable table = tab("Protobuf", JTreeTable.class, t -> t.getRowCount() == 2 && "5".equals(t.getValueAt(1, 2)));
        byte[] before = pb.getRequestBody();
        // The message carries the text of the number parse failure. The table stays valid and the
        // body is not replaced.
        assertEquals("An error occurred updating the value: For input string: \"x\"", refused(() -> edit(table, "x")));
        assertTrue(edt(frame.transactionEditor::isValid));
        assertSame(before, pb.getRequestBody());
        run(() -> edit(table, "9"));
        click("Execute");
        // Seconds 9 is serialised the same way as here and decoded as UTF-8 on both sides, so the
        // strings match only if those exact bytes were sent.
        waitUntil(() -> ("POST " + type + " " + new String(Duration.newBuilder().setSeconds(9).build().toByteArray(), StandardCharsets.UTF_8)).equals(received));
    }

    @Test
    void protobufTableKeepsAnUneditedBytesValueAndHasNoEditorForTheMessageRow() throws Throwable {
        String type = "application/x-protobuf; messageType=google.protobuf.BytesValue";
        // A BytesValue body of "ab": the message row is in row 0 and the bytes field in row 1.
        EditableTransaction pb = compose("POST", "/pbbytes", type, "");
        // The table of the empty body is shown first, so no load of it is left to replace the new one.
        tab("Protobuf", JTreeTable.class, t -> t.getRowCount() == 1);
        byte[] body = BytesValue.of(ByteString.copyFromUtf8("ab")).toByteArray();
        pb.setRequestBody(body);
        show(pb);
        JTreeTable table = tab("Protobuf", JTreeTable.class, t -> t.getRowCount() == 2);
        run(() -> {
            // The message row has no editor. Editing the bytes cell and stopping without a change
            // must leave the body as it was, which the server check below confirms.
            assertFalse(table.editCellAt(0, 2));
            table.editCellAt(1, 2);
            ((ProtobufTableCellEditor) table.getCellEditor()).stopCellEditing();
        });
        click("Execute");
        waitUntil(() -> ("POST " + type + " " + new String(body, StandardCharsets.UTF_8)).equals(received));
    }

    /** Types the text into the seconds value cell through its cell editor. */
    static void edit(JTreeTable table, String text) {
        // Row 1, column 2 is the value cell of the first field. Its editor component is a
        // JTextField, and stopCellEditing commits the typed text. It must be called on the event
        // thread, as both callers do.
        table.editCellAt(1, 2);
        ((JTextField) table.getEditorComponent()).setText(text);
        ((ProtobufTableCellEditor) table.getCellEditor()).stopCellEditing();
    }

    /** Redisplays the transaction, waits for the protobuf text shown, types the new text and saves. */
    String protobuf(EditableTransaction et, String shown, String typed) throws Exception {
        // Shows the transaction again, waits until the protobuf text matches what is expected,
        // then types and saves in one event-thread task. The typed text is returned so the caller
        // can assert on it.
        show(et);
        RSyntaxTextArea text = tab("Protobuf Text", RSyntaxTextArea.class);
        waitUntil(() -> text.getText().trim().equals(shown));
        return edt(() -> {
            text.setText(typed);
            assertTrue(frame.transactionEditor.isValid());
            return typed;
        });
    }

    @Test
    void revertRestoresTheSourceAndCancelSelectsIt() throws Exception {
        EditableTransaction et = compose("GET", "/source", null, "");
        Transaction source = et.getSource();
        // Points the URL field at another host and path; isValid saves that into the editable
        // transaction, which the path check then shows.
        edt(() -> {
            ((JTextField) component("http://")).setText("http://127.0.0.1:1/changed?x=1");
            return frame.transactionEditor.isValid();
        });
        assertEquals("/changed", et.getPath());
        // Revert copies the source back into the editable transaction; the source itself keeps
        // /source throughout.
        click("Revert");
        assertEquals("/source", et.getPath());
        waitUntil(() -> component("http://") != null && ((JTextField) component("http://")).getText().endsWith("/source"));
        assertEquals("/source", source.getPath());
        // Reverting keeps the editable transaction in the session, under the first child of the
        // session.
        assertTrue(session.getChildren().get(0).getChildren().contains(et));
        // Cancel removes the editable transaction from the tree and has the frame select its
        // source through the listener.
        click("Cancel");
        assertNull(et.getParent());
        assertSame(source, selected);
    }

    @Test
    void formTypeOnEitherSideAndBoolComboAfterProto3Enum() throws Exception {
        // The editors are driven directly here, without the frame's tabs: there is no request
        // content type, the response header is empty and the request header is removed.
        Transaction t = compose("POST", "/slip", null, "a=1");
        t.setResponseHeader(new HttpFields());
        t.setResponseBody("b=2".getBytes(StandardCharsets.UTF_8));
        t.setRequestHeader(null);
        URLEncodedBodyEditor form = new URLEncodedBodyEditor();
        ProtobufTableCellEditor cells = new ProtobufTableCellEditor();
        // A tree with one packed bool field, expanded down to its rows. The cell in row 2 of the
        // type column gives an editable combo, and the value cell in row 3 gives one that is not
        // editable.
        JTreeTable tree = new JTreeTable(new MessageTreeTableModel(new MessageContext(null), List.of(Field.newBuilder().setKind(Field.Kind.TYPE_BOOL).setPacked(true).build()), false));
        run(() -> {
            // Flag 2 is the response side and 1 the request side. Saving must succeed on both, and
            // on the response side a form Content-Type is added.
            form.createViewer(t, 2);
            assertTrue(form.saveEdits(false));
            form.createViewer(t, 1);
            assertTrue(form.saveEdits(false));
            tree.getTree().expandRow(0);
            tree.getTree().expandRow(1);
            assertTrue(((JComboBox<?>) cells.getTableCellEditorComponent(tree, "TYPE_BOOL", false, 2, 2)).isEditable());
            assertFalse(((JComboBox<?>) cells.getTableCellEditorComponent(tree, "true", false, 3, 2)).isEditable());
        });
        assertEquals("application/x-www-form-urlencoded", t.getResponseHeader().getField("Content-Type"));
    }

    @Test
    void emptyHostOrInvalidHeaderIsRefusedNotSent() throws Throwable {
        compose("GET", "/refused", null, "");
        // The request count before the refusals; it must be the same after both.
        int before = requests.get();
        // With three slashes the URL has an empty host, so Execute must refuse it before sending.
        run(() -> ((JTextField) component("http://")).setText("http:///nohost"));
        assertEquals("The URL has no host: http:///nohost", refused(() -> ((AbstractButton) component("Execute")).doClick()));
        run(() -> {
            ((JTextField) component("http://")).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/refused");
            // The header table is the JTable whose first column is named Name. A space in a header
            // name is refused.
            JTable headers = (JTable) DialogScript.find(frame.createComponent(), c -> c instanceof JTable && "Name".equals(((JTable) c).getColumnName(0)));
            headers.setValueAt("Bad Name", 0, 0);
        });
        assertEquals("The header name is not valid: 'Bad Name'", refused(() -> ((AbstractButton) component("Execute")).doClick()));
        // Gives any request that slipped through time to reach the server before the count is
        // compared.
        Thread.sleep(200);
        assertEquals(before, requests.get());
    }
}
