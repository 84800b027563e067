/*
 * Drives the body viewer host end to end: each test builds a transaction from hand-made bytes with
 * tx and bytes, opens it through show, and reads the matching component back as flat strings with
 * rows or text for its assertions. show builds a fresh TransactionViewer on the Swing event thread
 * and polls until the named tab holds a matching component. Every Swing access goes through edt
 * and every wait through waitFor, so no test touches components off the event thread or races a
 * viewer that is still filling its tab. The context made once in start reads its settings file
 * from the per-class temporary directory.
 */
package com.xk72.charles.gui.transaction.viewers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.xk72.amf.AMFReference;
import com.xk72.amf.decoder.AMF0Reader;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.DialogScript;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.DescriptorCache;
import com.xk72.proxy.http.HttpFields;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.zip.Deflater;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AMF, Protobuf, SWF and FLV tabs of the body viewer host, on bodies made here.
 */
class MediaViewersTest {

    /**
     * Static, so every test in the class shares it; it holds the settings file and the Protobuf
     * descriptor set.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The Protobuf test later opens a second context on this same file to check that a setting
        // was saved.
        new CharlesContext(dir.resolve("settings.xml").toFile());
    }

    @Test
    void amfRemotingShowsCallsAndValuesAndReferencesJumpToTheirSource() throws Exception {
        // AMF0: Svc.echo("hi", {a: 1}, reference to that object) answered by {echo: "hi"}
        byte[] request = bytes(0, 0, 0, 0, 0, 1, 0, 8, "Svc.echo", 0, 2, "/1", -1, -1, -1, -1,
                0x0A, 0, 0, 0, 3, 2, 0, 2, "hi", 3, 0, 1, "a", 0, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 7, 0, 1);
        byte[] response = bytes(0, 0, 0, 0, 0, 1, 0, 11, "/1/onResult", 0, 4, "null", -1, -1, -1, -1, 3, 0, 4, "echo", 2, 0, 2, "hi", 0, 0, 9);
        // The AMF RPC tab's rows cover both the request call and its result, as the expected
        // onResult and echo rows show.
        JTreeTable table = (JTreeTable) show(tx("application/x-amf", request, "application/x-amf", response), 1, "AMF RPC", JTreeTable.class::isInstance);
        List<String> rows = rows(table);
        // Expected rows use the name|type|value form from rows; nested rows such as a|Number|1
        // appear only because show expands the whole tree.
        assertTrue(rows.containsAll(List.of("Svc.echo|Method|", "Request|Array|", "[0]|String|hi", "a|Number|1", "onResult|Object|", "echo|String|hi")), rows.toString());
        // The reference row is found by its text, so the click below lands on it wherever the tree
        // places it.
        int ref = rows.indexOf("[2]|Reference|");
        // The cell in column 1 of that row gives coordinates for a synthetic click inside it.
        Rectangle cell = edt(() -> table.getCellRect(ref, 1, true));
        edt(() -> {
            // A click count of 2 makes this a double-click; dispatched on the event thread, the
            // table handles it before the selection is read below.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
            return null;
        });
        // The value behind the reference row is an AMFReference, and its source is the object it
        // points back to.
        Object source = ((AMFReference) ((com.xk72.charles.gui.transaction.viewers.lib.ValueNode) table.getValueAt(ref, 0)).getValue()).getSource();
        // Identity, not equality: the double-click must have selected the very row that holds the
        // referenced object.
        assertSame(source, ((com.xk72.charles.gui.transaction.viewers.lib.ValueNode) table.getValueAt(table.getSelectedRow(), 0)).getValue());

        // AMF3: Svc.add([{x: 5}, reference to it]) with a response cut short, so no answer yet
        byte[] amf3 = bytes(0, 3, 0, 0, 0, 1, 0, 7, "Svc.add", 0, 2, "/2", -1, -1, -1, -1, 0x11, 9, 5, 1, 0x0A, 0x0B, 1, 3, "x", 4, 5, 1, 0x0A, 2);
        // These eight response bytes stop before any body, so the response shows as Null instead
        // of failing the whole tab.
        rows = rows(show(tx("application/x-amf", amf3, "application/x-amf", bytes(0, 3, 0, 0, 0, 1, 0, 11)), 1, "AMF RPC", JTreeTable.class::isInstance));
        assertTrue(rows.containsAll(List.of("Svc.add|Method|", "x|Integer|5", "[1]|Reference|", "Response|Null|")), rows.toString());
        // AMF3 integers are 29-bit signed; an unknown type marker is an error
        assertEquals(List.of(-1), new AMF0Reader().readValues(bytes(0x11, 4, 0xFF, 0xFF, 0xFF, 0xFF)));
        // A marker the reader does not know must raise IOException, not be skipped.
        assertThrows(IOException.class, () -> new AMF0Reader().readValues(bytes(0x42)));
    }

    @Test
    void protobufBodiesShowTheirMessagesAndTheViewSettingsChangeTheDecoding() throws Throwable {
        // Package t and message Person give the full name t.Person, which the messageType
        // parameter must use; field 1 is a string and field 2 an int32.
        FileDescriptorProto proto = FileDescriptorProto.newBuilder().setName("p.proto").setPackage("t").addMessageType(DescriptorProto.newBuilder().setName("Person")
                .addField(field("name", 1, FieldDescriptorProto.Type.TYPE_STRING)).addField(field("id", 2, FieldDescriptorProto.Type.TYPE_INT32))).build();
        // The descriptor set goes to a file whose URI becomes the desc parameter of the
        // Content-Type.
        Path desc = Files.write(dir.resolve("p.desc"), FileDescriptorSet.newBuilder().addFile(proto).build().toByteArray());
        // The same descriptor is built locally, with no dependencies, to encode a test message.
        Descriptors.Descriptor person = Descriptors.FileDescriptor.buildFrom(proto, new Descriptors.FileDescriptor[0]).findMessageTypeByName("Person");
        DynamicMessage ann = DynamicMessage.newBuilder(person).setField(person.findFieldByName("name"), "Ann").setField(person.findFieldByName("id"), 7).build();
        // Each case appends its own message type name to this parameter string.
        String params = "; desc=\"" + desc.toUri() + "\"; messageType=";

        // The request is text/plain with no body and flags 2 is used, so only the response body is
        // decoded.
        List<String> rows = rows(show(tx("text/plain", null, "application/x-protobuf" + params + "t.Person", ann.toByteArray()), 2, "Protobuf", JTable.class::isInstance));
        assertTrue(rows.containsAll(List.of("Person|t.Person|", "name|string|Ann", "id|int32|7")), rows.toString());
        // writeDelimitedTo prefixes each message with its varint length, so two calls make one
        // stream of two Person messages, shown as Person[0] and Person[1].
        ByteArrayOutputStream delimited = new ByteArrayOutputStream();
        ann.writeDelimitedTo(delimited);
        ann.writeDelimitedTo(delimited);
        rows = rows(show(tx("text/plain", null, "application/x-protobuf" + params + "t.Person", delimited.toByteArray()), 2, "Protobuf", JTable.class::isInstance));
        assertTrue(rows.containsAll(List.of("Person[0]|t.Person|", "Person[1]|t.Person|")), rows.toString());
        // With application/json and the same parameters, the JSON text is parsed into a Person, so
        // only the name field is set.
        rows = rows(show(tx("text/plain", null, "application/json" + params + "t.Person", "{\"name\":\"Bo\"}".getBytes()), 2, "Protobuf", JTable.class::isInstance));
        assertTrue(rows.contains("name|string|Bo"), rows.toString());

        // a JSON body of a wrong type cannot be read at all: the error panel
        Component error = show(tx("text/plain", null, "application/json" + params + "t.Nope", "{\"name\":\"Bo\"}".getBytes()), 2, "Protobuf", c -> c instanceof JButton && "Settings".equals(((JButton) c).getText()));
        String message = text(SwingUtilities.getAncestorOfClass(JScrollPane.class, error));
        assertTrue(message.contains("(t.Nope) could not be found") && message.contains("We cannot parse JSON"), message);
        // a binary body of a wrong type shows its raw fields with a warning and Settings
        Transaction wrong = tx("text/plain", null, "application/x-protobuf" + params + "t.Nope", ann.toByteArray());
        // Without a matching type, the binary body still decodes by field number: 1||Ann is field
        // 1 with no type and the value Ann.
        JTable raw = (JTable) show(wrong, 2, "Protobuf", JTable.class::isInstance);
        assertTrue(rows(raw).contains("1||Ann"), rows(raw).toString());
        // The later steps keep reading this same container for the warning, the Settings button
        // and the decoded table.
        Container view = SwingUtilities.getAncestorOfClass(JScrollPane.class, raw);
        assertTrue(text(view).contains("t.Nope could not be found"), text(view));
        // Scripted answer to the dialog that Settings opens: once a text field appears, the fourth
        // component of its container gets t.Person and OK is pressed.
        DialogScript script = new DialogScript().then(JTextField.class, f -> {
            ((JTextField) f.getParent().getComponent(3)).setText("t.Person");
            DialogScript.click(SwingUtilities.getWindowAncestor(f), "OK");
        }).start();
        // Posted with invokeLater rather than edt, since the click opens the dialog and the test
        // thread must still reach await.
        SwingUtilities.invokeLater(() -> DialogScript.click(view, "Settings"));
        script.await();
        // The table is looked up afresh on each poll rather than reusing raw; the note shows that
        // the chosen type applies to this response only.
        waitFor(() -> DialogScript.find(view, JTable.class::isInstance) != null && rows(DialogScript.find(view, JTable.class::isInstance)).contains("name|string|Ann")
                && text(view).contains("customised for this response"));

        // Protobuf Viewer Settings: saved; with caching off a changed descriptor set is read again
        SettingsPanel settings = edt(() -> new ProtobufSettingsPanel().createPanel());
        edt(() -> {
            ((JCheckBox) DialogScript.find(settings, JCheckBox.class::isInstance)).setSelected(false);
            return settings.save();
        });
        // Writes the configuration to settings.xml so that a new context read from that file sees
        // the saved value.
        CharlesContext.getInstance().saveConfig();
        assertFalse(new CharlesContext(dir.resolve("settings.xml").toFile()).getConfiguration().getProtobufConfiguration().isCacheDescriptors());
        // A cache whose loader opens the descriptor set straight from its file URI.
        DescriptorCache cache = new DescriptorCache(location -> Files.newInputStream(Path.of(new java.net.URI(location))));
        // With the second argument true, the registry is cached and two loads return the same
        // object.
        assertSame(cache.loadRegistry(null, true, 60, desc.toUri().toString()), cache.loadRegistry(null, true, 60, desc.toUri().toString()));
        // With it false, each load builds a new registry, compared here by reference.
        assertFalse(cache.loadRegistry(null, false, 60, desc.toUri().toString()) == cache.loadRegistry(null, false, 60, desc.toUri().toString()));
    }

    @Test
    void swfShowsItsHeaderAndFontsCompressedOrNot() throws Exception {
        // a 550 x 400 stage (in twips, 15-bit fields), 24 fps, 1 frame; a DefineFont2 "Arial" in
        // bold with glyphs A and B, a DefineFont with 2 glyphs, then the End tag
        StringBuilder bits = new StringBuilder();
        // Packs the stage rectangle as bits: a 5-bit field size of 15, then four 15-bit fields of
        // 0, 11000, 0 and 8000 twips, which at 20 twips per pixel give 550 by 400.
        for (int v : new int[] { 15, 0, 11000, 0, 8000 }) {
            // toBinaryString is left-padded with zeros to the field width: 15 becomes 01111, and
            // 11000, which needs 14 bits, gets one leading zero.
            bits.append(String.format("%" + (bits.length() == 0 ? 5 : 15) + "s", Integer.toBinaryString(v)).replace(' ', '0'));
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // The 65 bits make nine bytes; the last holds one bit, filled out on the right by the
        // seven appended zeros.
        for (int i = 0; i < bits.length(); i += 8) {
            rest.write(Integer.parseInt((bits.substring(i) + "0000000").substring(0, 8), 2));
        }
        // bytes keeps only the low eight bits of each int, so 48 << 6 | 20 and 48 >> 2 are the low
        // and high bytes of the 16-bit value 48 << 6 | 20; the 10 and 6 pair below works the same
        // way.
        rest.writeBytes(bytes(0, 24, 1, 0, 48 << 6 | 20, 48 >> 2, 1, 0, 1, 0, 5, "Arial", 2, 0, 6, 0, 6, 0, 6, 0, "AB",
                10 << 6 | 6, 10 >> 2, 2, 0, 4, 0, 4, 0, 0, 0));
        byte[] body = rest.toByteArray();
        for (boolean compressed : new boolean[] { false, true }) {
            Deflater zlib = new Deflater();
            zlib.setInput(body);
            zlib.finish();
            // The compressed body must fit this 200-byte buffer; copyOf trims it to the count that
            // deflate returns.
            byte[] z = new byte[200];
            byte[] tail = compressed ? Arrays.copyOf(z, zlib.deflate(z)) : body;
            // The length field is 8 + body.length in its first byte and zero in the other three,
            // the uncompressed length in both cases, so the body must stay under 248 bytes for one
            // byte to hold it.
            Transaction t = tx("text/plain", null, "application/x-shockwave-flash", bytes(compressed ? "CWS" : "FWS", 10, 8 + body.length, 0, 0, 0, tail));
            List<String> rows = rows(show(t, 2, "SWF", JTreeTable.class::isInstance));
            // Fonts|30 bytes is the sum of the two font rows, 22 and 8.
            assertTrue(rows.containsAll(List.of("Version|10", "Compressed|" + compressed, "Width|550", "Height|400", "Frame Rate|24.0", "Frames|1",
                    "Fonts|30 bytes", "DefineFont2 (ID 1)|22 bytes", "Name|Arial", "Style|Bold", "Char Count|2", "Chars|AB", "<Anonymous>|8 bytes")), rows.toString());
        }
    }

    @Test
    void flvShowsItsSummaryAndEstimatesFromAPartialRecording() throws Exception {
        // header (audio and video), then onMetaData {duration: 2}, and two Sorenson H263 video tags
        byte[] meta = bytes(2, 0, 10, "onMetaData", 8, 0, 0, 0, 1, 0, 8, "duration", 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9);
        // meta.length goes in as a single byte, which works because the metadata is well under 256
        // bytes.
        byte[] flv = bytes("FLV", 1, 5, 0, 0, 0, 9, 0, 0, 0, 0, 18, 0, 0, meta.length, 0, 0, 0, 0, 0, 0, 0, meta,
                0, 0, 0, 0, 9, 0, 0, 1, 0, 0, 40, 0, 0, 0, 0, 0x12, 0, 0, 0, 0, 9, 0, 0, 1, 0, 0, 80, 0, 0, 0, 0, 0x12, 0, 0, 0, 0);
        Transaction complete = tx("text/plain", null, "video/x-flv", flv);
        // Here Content-Length equals the recorded length, unlike the partial case below.
        complete.getResponseHeader().addField("Content-Length", String.valueOf(flv.length));
        List<String> rows = rows(show(complete, 2, "FLV", JTable.class::isInstance));
        assertTrue(rows.containsAll(List.of("Version:|1", "Content Type:|Audio/Video", "Metadata:|[onMetaData, {duration=2.0}]",
                "Video Codec:|Sorenson H263", "Tags:|3", "Duration:|80 ms")), rows.toString());
        // the request side, recorded in part: estimates from its own bytes, not the response's
        Transaction partial = tx("video/flv", flv, null, null);
        // Declaring twice the recorded length makes the recorded bytes 50% of the whole, so the
        // estimates double: 3 tags become 6 and 80 ms becomes 160 ms.
        partial.getRequestHeader().addField("Content-Length", String.valueOf(flv.length * 2));
        rows = rows(show(partial, 1, "FLV", JTable.class::isInstance));
        assertTrue(rows.containsAll(List.of("Estimates Warning:|Estimates below are based on 50% of data", "Recorded Tags:|3", "Estimated Tags:|6",
                "Estimated Duration:|160 ms")), rows.toString());
        // an empty body is not an FLV file
        assertTrue(show(tx("text/plain", null, "video/x-flv", new byte[0]), 2, "FLV", c -> c instanceof JLabel && ((JLabel) c).getText().contains("EOFException")) != null);
        // nor is a body whose Content-Encoding can't be undone, and its other tabs still show
        Transaction br = tx("text/plain", null, "text/plain", bytes("x"));
        br.getResponseHeader().addField("Content-Encoding", "br");
        // The Raw tab on the response side must still be offered and filled in.
        assertTrue(show(br, 2, "Raw", JScrollPane.class::isInstance) != null);
    }

    static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type) {
        // Only name, number and type are set, which is all the Person message needs.
        return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type).build();
    }

    /**
     * The request header is always set; with a null responseType no response header or body is set
     * at all, which the partial FLV case relies on.
     */
    static Transaction tx(String requestType, byte[] request, String responseType, byte[] response) {
        Transaction t = new Transaction();
        HttpFields req = new HttpFields();
        req.addField("Content-Type", requestType);
        t.setRequestHeader(req);
        t.setRequestBody(request);
        if (responseType != null) {
            HttpFields res = new HttpFields();
            res.addField("Content-Type", responseType);
            t.setResponseHeader(res);
            t.setResponseBody(response);
        }
        return t;
    }

    /** Shows the side in the host and waits until the tab of the title holds a match. */
    static Component show(Transaction t, int flags, String title, Predicate<Component> match) throws Exception {
        JTabbedPane tabs = edt(() -> {
            // A new host on each call, with the flags choosing the side and the viewers from
            // createBodyViewers supplying the tabs.
            TransactionViewer host = new TransactionViewer(flags, TransactionViewer.createBodyViewers());
            host.display(t);
            return (JTabbedPane) host.getComponent();
        });
        // A missing tab gives -1, which fails the assertion below with the title in its message.
        int i = edt(() -> tabs.indexOfTab(title));
        assertTrue(i >= 0, title + " tab offered");
        // A viewer may fill its tab after display returns, so the tab is polled for up to 10 s.
        waitFor(() -> DialogScript.find(tabs.getComponentAt(i), match) != null);
        return edt(() -> {
            Component found = DialogScript.find(tabs.getComponentAt(i), match);
            // Tree tables are fully expanded so that rows also sees nested values.
            if (found instanceof JTreeTable) {
                TreeExpansion.expandAll(((JTreeTable) found).getTree());
            }
            return found;
        });
    }

    /** Rows as "name|type|value" for three columns, "name|value" for two. */
    static List<String> rows(Component c) throws Exception {
        JTable table = (JTable) c;
        return edt(() -> {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                StringBuilder row = new StringBuilder(String.valueOf(table.getValueAt(r, 0)));
                for (int col = 1; col < table.getColumnCount(); col++) {
                    Object v = table.getValueAt(r, col);
                    // Column 0 goes through String.valueOf, so a null there reads null, while null
                    // cells in later columns become empty, giving rows such as 1||Ann.
                    row.append('|').append(v == null ? "" : v);
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    static String text(Component c) {
        StringBuilder sb = new StringBuilder();
        // The predicate never matches, so find serves only to visit components; each label or text
        // component adds its text and a newline.
        DialogScript.find(c, x -> {
            if (x instanceof JLabel || x instanceof javax.swing.text.JTextComponent) {
                sb.append(x instanceof JLabel ? ((JLabel) x).getText() : ((javax.swing.text.JTextComponent) x).getText()).append('\n');
            }
            return false;
        });
        return sb.toString();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition on the event thread and sleeps 30 ms between tries; after 10 s a
        // still-false condition fails the test with timed out.
        for (long end = System.currentTimeMillis() + 10000; !edt(condition); Thread.sleep(30)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static <T> T edt(Callable<T> c) throws Exception {
        // On the event thread the callable runs directly, since invokeAndWait cannot be called
        // from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        // The FutureTask carries the result back to the calling thread, or the callable's
        // exception wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Bytes from ints (each one byte), strings (their ASCII bytes) and byte arrays. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                // ISO-8859-1 gives exactly one byte per char for chars up to 255.
                out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
            } else if (p instanceof byte[]) {
                out.writeBytes((byte[]) p);
            } else {
                // write keeps only the low eight bits, so -1 becomes 0xFF; anything other than a
                // String, byte array or Integer fails this cast.
                out.write((Integer) p);
            }
        }
        return out.toByteArray();
    }
}
