/*
 * Drives a live CharlesFrame through its Swing UI to check the session window: added header
 * columns, clearing, export and reopening, capture files and session tabs, composing requests,
 * find, and the sequence table's cells. Each test gets a fresh frame over an empty Session, with
 * settings kept in a per-test temp directory; the frame is shown on the event thread before the
 * test and disposed after it. Tests fill the session with record, then press menu items and answer
 * modal dialogs by giving DialogScript an action keyed by a component type, starting it before the
 * click that opens the dialog and awaiting it afterwards. Clicks that open a modal dialog go
 * through invokeLater so the test thread is not held while the dialog is up, and every read of
 * Swing state goes through onEdt or waitFor.
 */
package com.xk72.charles.gui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.actions.ComposeDialog;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.ColumnType;
import com.xk72.charles.gui.session.tables.SessionSequenceView;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.*;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import javax.swing.*;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionWindowTest {

    /**
     * JUnit gives each test a new directory; the settings.xml inside it is the file the context
     * keeps preferences in, which the header-column test reads again through a second context.
     */
    @TempDir
    java.nio.file.Path dir;
    private CharlesFrame frame;

    /**
     * Builds and shows the frame on the event thread and blocks until that is done, so each test
     * starts with a visible window over an empty session.
     */
    @BeforeEach
    void open() throws Exception {
        CharlesContext ctx = new CharlesContext(dir.resolve("settings.xml").toFile());
        SwingUtilities.invokeAndWait(() -> {
            frame = new CharlesFrame(ctx, new Session());
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposing on the event thread after each test keeps earlier frames from staying on
        // screen when later tests scan the showing windows.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Checks the condition on the event thread until it holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is evaluated through onEdt so it reads Swing state on the event thread,
        // with 20 ms sleeps between checks. It is checked once before any sleep, so a condition
        // that already holds returns at once, and the assertion fails the test once 10000 ms have
        // passed since the call.
        for (long end = System.currentTimeMillis() + 10000; !onEdt(condition::getAsBoolean); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * A list carries the value out because a lambda cannot assign a local. assertDoesNotThrow
     * turns a checked exception from the call into a failure on the event thread, which
     * invokeAndWait rethrows wrapped, so get(0) is reached only when a value was added.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> result.add(assertDoesNotThrow(call::call)));
        return result.get(0);
    }

    /** Completed GETs of the paths under http://example.com/dir/, a second apart, added to the frame's session. */
    private List<Transaction> record(String... bodies) throws Exception {
        List<Transaction> list = new ArrayList<>();
        for (int i = 0; i < bodies.length; i++) {
            Transaction t = new Transaction();
            // The index picks the last path letter: 0 gives /dir/a, 1 gives /dir/b.
            t.setURL(URI.create("http://example.com/dir/" + (char) ('a' + i)).toURL());
            t.setMethod("GET");
            t.setProtocolVersion("HTTP/1.1");
            // Each start is i seconds after a fixed instant, and each transaction ends 25 ms after
            // its start.
            t.setStartTime(new Date(1700000000000L + i * 1000));
            t.setEndTime(new Date(1700000000000L + i * 1000 + 25));
            t.setStatus(ProxyEventStatus.COMPLETE);
            HttpFields request = new HttpFields();
            request.setFirstLine("GET " + t.getPath() + " HTTP/1.1");
            t.setRequestHeader(request);
            HttpFields response = new HttpFields();
            response.setFirstLine("HTTP/1.1 200 OK");
            // Each response carries X-Test with its own path, e.g. v-/dir/a, which the
            // header-column and export tests look for.
            response.addField("X-Test", "v-" + t.getPath());
            t.setResponseHeader(response);
            t.setResponseBody(bodies[i].getBytes(UTF_8));
            frame.getSession().addTransaction(t);
            list.add(t);
        }
        // The table is not read until it shows one row per body, so callers can index rows as soon
        // as this returns.
        waitFor(() -> frame.getSequenceTable().getRowCount() == bodies.length);
        return list;
    }

    /**
     * Collects one column's value from every row, in table order, on the event thread; the
     * assertions in this class use column 4 for paths and column 1 for status codes.
     */
    private List<Object> column(int column) throws Exception {
        return onEdt(() -> IntStream.range(0, frame.getSequenceTable().getRowCount()).mapToObj(row -> frame.getSequenceTable().getValueAt(row, column)).toList());
    }

    /**
     * Menu 0 of the bar is taken as the File menu; its popup is searched for items such as Clear
     * Session, Export Session… and Open….
     */
    private JComponent fileMenu() {
        return frame.getJMenuBar().getMenu(0).getPopupMenu();
    }

    /**
     * Waits until some window of the type is showing, then returns the first such window in
     * Window.getWindows order.
     */
    private static <T extends Window> T showing(Class<T> type) throws Exception {
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return type.cast(Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get());
    }

    @Test
    void headerColumnShowsItsValuesAndIsKeptAfterRestart() throws Throwable {
        record("x", "y");
        // Acts on the dialog that Add Header Column… opens: it picks response headers in the
        // dialog's combo box, names the header X-Test and presses OK.
        DialogScript script = new DialogScript().then(JTextField.class, field -> {
            Window w = SwingUtilities.getWindowAncestor(field);
            ((JComboBox<?>) DialogScript.find(w, c -> c instanceof JComboBox)).setSelectedItem(ColumnType.RESPONSE_HEADER);
            field.setText("X-Test");
            DialogScript.click(w, "OK");
        }).start();
        SwingUtilities.invokeAndWait(() -> {
            JComponent header = frame.getSequenceTable().getTableHeader();
            // A right-button press at x 60 on the header, flagged as a popup trigger, brings up
            // the header's context menu. The menu item is clicked in a later event-thread task,
            // after this one has finished, and is searched for in the frame's layered pane.
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 60, 5, 1, true, MouseEvent.BUTTON3));
            SwingUtilities.invokeLater(() -> DialogScript.click(frame.getLayeredPane(), "Add Header Column\u2026"));
        });
        script.await();
        // The table has 11 columns once the new one is added, so the new column sits at index 10
        // and shows each row's X-Test value.
        waitFor(() -> frame.getSequenceTable().getColumnCount() == 11);
        assertEquals("Res X-Test", onEdt(() -> frame.getSequenceTable().getColumnName(10)));
        assertEquals(List.of("v-/dir/a", "v-/dir/b"), column(10));

        // A second context over the same settings file stands in for a restart: a frame built from
        // it shows the column again, so the column was written to that file.
        CharlesContext restarted = new CharlesContext(dir.resolve("settings.xml").toFile());
        assertEquals("Res X-Test", onEdt(() -> {
            CharlesFrame again = new CharlesFrame(restarted, new Session());
            again.dispose();
            return again.getSequenceTable().getColumnName(10);
        }));
    }

    @Test
    void clearRemovesSelectedClearOthersKeepsSelectedClearSessionAsksUntilToldNot() throws Throwable {
        List<Transaction> t = record("a", "b", "c");
        SwingUtilities.invokeAndWait(() -> {
            // The selected node decides what Clear and Clear Others in the popup act on: Clear
            // drops it, and Clear Others keeps only it.
            frame.getNavigator().select(t.get(0));
            DialogScript.click(frame.createSequencePopup(), "Clear");
        });
        assertEquals(List.of("/dir/b", "/dir/c"), column(4));
        SwingUtilities.invokeAndWait(() -> {
            frame.getNavigator().select(t.get(2));
            DialogScript.click(frame.createSequencePopup(), "Clear Others");
        });
        assertEquals(List.of("/dir/c"), column(4));

        // Clear Session asks first; the script ticks the dialog's check box and confirms with
        // Clear.
        DialogScript script = new DialogScript().then(JCheckBox.class, dontAsk -> {
            dontAsk.setSelected(true);
            DialogScript.click(SwingUtilities.getWindowAncestor(dontAsk), "Clear");
        }).start();
        SwingUtilities.invokeLater(() -> DialogScript.click(fileMenu(), "Clear Session"));
        script.await();
        waitFor(() -> frame.getSequenceTable().getRowCount() == 0);
        assertTrue(frame.getSession().getChildren().isEmpty());
        // Ticking the box turned off the prompt setting in the shared configuration, so the later
        // Clear Session empties the table with no dialog, which is why it is clicked through
        // invokeAndWait without a script.
        assertFalse(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession());
        record("d");
        SwingUtilities.invokeAndWait(() -> DialogScript.click(fileMenu(), "Clear Session"));
        waitFor(() -> frame.getSequenceTable().getRowCount() == 0);
    }

    @Test
    void exportsEachFormatAndOpensItsOwnAndJsonSessionsAgain() throws Throwable {
        record("body one", "body two");
        // Each row gives the filter description to pick in the chooser, the file extension, text
        // the output must contain and, when present, text it must not contain; the two summary
        // formats are expected to leave out the X-Test header.
        String[][] formats = { { "Charles Session File", "chls", "example.com" }, { "Comma Separated File", "csv", "Status Code,Method,Host,Path" },
                { "HTTP Trace File", "trace", "HTTP-Trace-Version" }, { "XML Summary File", "chlsx", "<?xml", "X-Test" }, { "XML Session File", "chlsx", "X-Test" },
                { "JSON Summary File", "chlsj", "[", "X-Test" }, { "JSON Session File", "chlsj", "X-Test" }, { "HTTP Archive", "har", "\"log\"" } };
        for (int i = 0; i < formats.length; i++) {
            String[] format = formats[i];
            // Files are named out0 to out7 by index, so the open step below finds out0.chls and
            // out6.chlsj.
            File out = dir.resolve("out" + i + "." + format[1]).toFile();
            DialogScript script = new DialogScript().then(JFileChooser.class, chooser -> {
                // Picks the filter whose description matches exactly; if none matches, the chooser
                // keeps its current filter.
                for (FileFilter filter : chooser.getChoosableFileFilters()) {
                    if (filter.getDescription().equals(format[0])) {
                        chooser.setFileFilter(filter);
                    }
                }
                chooser.setSelectedFile(out);
                chooser.approveSelection();
            }).start();
            SwingUtilities.invokeLater(() -> DialogScript.click(fileMenu(), "Export Session\u2026"));
            script.await();
            waitFor(out::exists);
            // The first format, the Charles session file, is read through gzip; every other output
            // is read as plain bytes.
            byte[] bytes = i == 0 ? new GZIPInputStream(new FileInputStream(out)).readAllBytes() : Files.readAllBytes(out.toPath());
            String text = new String(bytes, UTF_8);
            assertTrue(text.contains(format[2]), format[0]);
            assertTrue(format.length < 4 || !text.contains(format[3]), format[0]);
        }
        // The CSV holds a header line plus one line per transaction, so 1 + 2 = 3 lines.
        assertEquals(3, Files.readAllLines(dir.resolve("out1.csv")).size());

        // Reopens the session file and the JSON session export; each must open in a tab titled
        // with its file name and show both paths with status 200.
        for (String name : new String[] { "out0.chls", "out6.chlsj" }) {
            DialogScript script = new DialogScript().then(JFileChooser.class, chooser -> {
                chooser.setSelectedFile(dir.resolve(name).toFile());
                chooser.approveSelection();
            }).start();
            SwingUtilities.invokeLater(() -> DialogScript.click(fileMenu(), "Open\u2026"));
            script.await();
            waitFor(() -> frame.getSessionTabs().getTitleAt(frame.getSessionTabs().getSelectedIndex()).equals(name));
            assertEquals(List.of("/dir/a", "/dir/b"), column(4));
            assertEquals(List.of(200, 200), column(1));
        }
    }

    /**
     * Appends one pcap record: a 16-byte record header followed by an Ethernet frame holding IPv4
     * and TCP headers and the payload, sent from the client side (port 50000) to the server side
     * (port 80), or the other way when fromClient is false.
     */
    private static void packet(ByteArrayOutputStream pcap, boolean fromClient, int seq, int flags, String payload) {
        byte[] data = payload.getBytes(UTF_8);
        byte[] client = { 10, 0, 0, 1 }, server = { 10, 0, 0, 2 };
        // 14 bytes of Ethernet header with zero addresses and the IPv4 type, 20 bytes of IPv4 and
        // 20 of TCP make up the 54 bytes before the payload.
        ByteBuffer b = ByteBuffer.allocate(54 + data.length).put(new byte[12]).putShort((short) 0x0800);
        // The IPv4 total length counts both 20-byte headers plus the payload; don't-fragment is
        // set, TTL is 64, protocol 6 is TCP, and the checksum is left zero.
        b.put((byte) 0x45).put((byte) 0).putShort((short) (40 + data.length)).putShort((short) 0).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(fromClient ? client : server).put(fromClient ? server : client);
        // 0x50 gives a TCP header of five 32-bit words; the acknowledgement number and checksum
        // are zero and the window is 65535, while the flags come from the caller.
        b.putShort((short) (fromClient ? 50000 : 80)).putShort((short) (fromClient ? 80 : 50000)).putInt(seq).putInt(0)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(data);
        // Record header fields: a fixed seconds value, seq reused as microseconds, and the frame
        // size as both captured and original length.
        pcap.writeBytes(ByteBuffer.allocate(16).putInt(1700000000).putInt(seq).putInt(b.capacity()).putInt(b.capacity()).array());
        pcap.writeBytes(b.array());
    }

    @Test
    void opensCaptureInNewTabClosesTabsAndRefusesOtherKinds() throws Exception {
        ByteArrayOutputStream pcap = new ByteArrayOutputStream();
        // The pcap global header: magic number, version 2.4, zero time zone and accuracy, snapshot
        // length 65535, and link type 1 for Ethernet.
        pcap.writeBytes(ByteBuffer.allocate(24).putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1).array());
        // A SYN, then a SYN-ACK, then one request and one response, each sent with push and ack
        // flags; the two sides use separate sequence numbers, starting at 1000 and 5000.
        packet(pcap, true, 1000, 0x02, "");
        packet(pcap, false, 5000, 0x12, "");
        packet(pcap, true, 1001, 0x18, "GET /cap HTTP/1.1\r\nHost: example.com\r\n\r\n");
        packet(pcap, false, 5001, 0x18, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        File file = dir.resolve("capture.pcap").toFile();
        Files.write(file.toPath(), pcap.toByteArray());
        // Opened through the file manager, the capture appears in a second tab named after the
        // file and yields one transaction, for /cap.
        CharlesContext.getInstance().getFileManager().openFile(file);
        assertEquals("capture.pcap", onEdt(() -> frame.getSessionTabs().getTitleAt(1)));
        assertEquals(List.of("/cap"), column(4));
        // A .txt path given to openFile is refused with an IOException.
        assertThrows(IOException.class, () -> frame.openFile(dir.resolve("notes.txt").toFile()));

        // the close box of a tab closes that session; closing the last opens an empty one to record into
        for (int i = 0; i < 4; i++) {
            // Two press-and-release pairs, each 12 px in from the selected tab's left edge and
            // halfway down it. The first pair closes the capture tab and the second the original
            // session, after which the single tab left is titled Session 2.
            int id = i % 2 == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED;
            SwingUtilities.invokeAndWait(() -> {
                Rectangle tab = frame.getSessionTabs().getBoundsAt(frame.getSessionTabs().getSelectedIndex());
                frame.getSessionTabs().dispatchEvent(new MouseEvent(frame.getSessionTabs(), id, 0, 0, tab.x + 12, tab.y + tab.height / 2, 1, false, MouseEvent.BUTTON1));
            });
        }
        assertEquals(List.of(1, "Session 2"), onEdt(() -> List.of(frame.getSessionTabs().getTabCount(), frame.getSessionTabs().getTitleAt(0))));
    }

    @Test
    void composeNewAddsEditableGetAndRefusesOtherSchemes() throws Throwable {
        // A URL without a scheme is expected to be composed as http; the ftp one is expected to be
        // refused with a message while the dialog stays open.
        for (String url : new String[] { "example.com/api?x=1", "ftp://example.com/" }) {
            SwingUtilities.invokeAndWait(() -> DialogScript.click(frame.createSequencePopup(), "Compose New\u2026"));
            ComposeDialog dialog = showing(ComposeDialog.class);
            // The script is only started for the ftp round, where a JOptionPane message appears
            // and is dismissed with OK.
            DialogScript script = new DialogScript().then(JOptionPane.class, message -> DialogScript.click(message, "OK"));
            if (url.startsWith("ftp")) {
                script.start();
            }
            // Compose is pressed through invokeLater because for ftp it brings up a modal message,
            // which would hold an invokeAndWait call.
            SwingUtilities.invokeLater(() -> {
                ((JTextField) DialogScript.find(dialog, c -> c instanceof JTextField)).setText(url);
                DialogScript.click(dialog, "Compose");
            });
            if (url.startsWith("ftp")) {
                script.await();
                assertTrue(onEdt(dialog::isShowing));
                SwingUtilities.invokeAndWait(dialog::dispose);
            }
            // Both rounds wait for exactly one row, so the refused ftp round must not have added a
            // second transaction.
            waitFor(() -> frame.getSequenceTable().getRowCount() == 1);
        }
        // Column 0 holds the node itself, and the composed transaction is the selected row.
        EditableTransaction composed = (EditableTransaction) onEdt(() -> frame.getSequenceTable().getValueAt(frame.getSequenceTable().getSelectedRow(), 0));
        assertEquals("http://example.com/api?x=1", composed.toUrlString());
        assertEquals("GET /api?x=1 HTTP/1.1", ((HttpFields) composed.getRequestHeader()).getFirstLine());
        assertEquals("Charles/1.0", composed.getRequestHeader().getField("User-Agent"));
    }

    @Test
    void findInListsTheTransactionWithTheWordAndChoosingTheHitSelectsItsRow() throws Exception {
        List<Transaction> t = record("hello needle world", "nothing here");
        List<ModelNode> selected = new ArrayList<>();
        // The listener keeps every node passed to it, so the last entry is the node selected most
        // recently.
        frame.addSelectionListener((session, nodes) -> selected.addAll(List.of(nodes)));
        SwingUtilities.invokeAndWait(() -> {
            frame.getNavigator().select(t.get(0));
            DialogScript.click(frame.createSequencePopup(), "Find In\u2026");
        });
        AdvancedFindDialog find = showing(AdvancedFindDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            // on the directory, which holds both transactions
            new FindInNodesAction(find, t.get(0).getParent()).actionPerformed(null);
            // NEEDLE in capitals still finds needle in "hello needle world", at start 6 and end
            // 12, i.e. 6 plus its 6 characters; "nothing here" gives no hit, so exactly one is
            // listed.
            find.setText("NEEDLE");
            find.find();
            assertEquals(1, find.getHits().size());
            assertEquals(List.of(t.get(0), ModelNodeHit.RESPONSE_BODY, 6, 12), List.of(find.getHits().get(0).getNode(), find.getHits().get(0).getWhere(), find.getHits().get(0).getStart(), find.getHits().get(0).getEnd()));
            // The other row is selected first, so choosing the hit in the find list must move the
            // selection back to the first transaction and report it to the selection listeners.
            frame.getNavigator().select(t.get(1));
            ((JList<?>) DialogScript.find(find, c -> c instanceof JList)).setSelectedIndex(0);
            JTable table = frame.getSequenceTable();
            assertSame(t.get(0), table.getValueAt(table.getSelectedRow(), 0));
            assertSame(t.get(0), selected.get(selected.size() - 1));
            find.dispose();
        });
    }

    @Test
    void cappedListTellsItsListenersAndCellsPaintTheirOwnState() throws Exception {
        List<Transaction> t = record("a", "b");
        SwingUtilities.invokeAndWait(() -> {
            // A separate view over the same session, built with null as its second argument.
            // Capping it at one node keeps the later transaction, t.get(1), and notifies the
            // listener once.
            SessionSequenceView view = new SessionSequenceView(frame.getSession(), null);
            int[] told = { 0 };
            view.addChangeListener(e -> told[0]++);
            view.setMaxNodes(1);
            assertEquals(List.of(1, 1), List.of(view.getNodeCount(), told[0]));
            assertSame(t.get(1), view.getTableModel().getValueAt(0, 0));

            DateTimeTableCellRenderer renderer = new DateTimeTableCellRenderer();
            // The date renderer gives a tooltip after rendering a date and none after rendering
            // null.
            renderer.getTableCellRendererComponent(new JTable(), new Date(), false, false, 0, 0);
            assertNotNull(renderer.getToolTipText(null));
            renderer.getTableCellRendererComponent(new JTable(), null, false, false, 0, 0);
            assertNull(renderer.getToolTipText(null));

            // a highlighted row shows its colour, and the selection colour while selected
            JTable table = frame.getSequenceTable();
            // The highlight colour is stored on the transaction under this property key.
            // Unselected, row 0's cell paints it; once the row is selected, the cell paints the
            // table's selection background instead.
            t.get(0).putProperty("HighlightManager.Color", Color.YELLOW);
            Component cell = table.prepareRenderer(table.getCellRenderer(0, 3), 0, 3);
            assertEquals(Color.YELLOW, cell.getBackground());
            table.setRowSelectionInterval(0, 0);
            cell = table.prepareRenderer(table.getCellRenderer(0, 3), 0, 3);
            assertEquals(table.getSelectionBackground(), cell.getBackground());
        });
    }
}
