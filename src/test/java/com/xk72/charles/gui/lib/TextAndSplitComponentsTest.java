package com.xk72.charles.gui.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.CharlesContext;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The autocomplete field's filter, the debounced document listener and the remembered divider. */
class TextAndSplitComponentsTest {

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void debouncedListenerDeliversOnlyTheLastTextOnceTypingStops() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        PlainDocument doc = new PlainDocument();
        doc.addDocumentListener(new DebouncedDocumentListener() {
            public void textChanged(String newText) {
                delivered.add(SwingUtilities.isEventDispatchThread() + " " + newText);
            }
        });
        long start = System.currentTimeMillis();
        for (String c : new String[] {"h", "o", "s", "t"}) {
            doc.insertString(doc.getLength(), c, null);
            Thread.sleep(50);
        }
        waitUntil(() -> !delivered.isEmpty());
        assertTrue(System.currentTimeMillis() - start >= 150 + 300);
        Thread.sleep(400);
        assertEquals(List.of("true host"), delivered);
    }

    private static List<Object> entries(JComboBox<?> box) {
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < box.getModel().getSize(); i++) {
            entries.add(box.getModel().getElementAt(i));
        }
        return entries;
    }

    @Test
    void autocompleteFiltersCaseInsensitivelyAfterTypingStops() throws Exception {
        JAutocompleteTextField field = new JAutocompleteTextField(new String[] {"GET", "POST", "PUT", "DELETE"});
        JComboBox<?> box = (JComboBox<?>) field.getComponent(0);
        JTextField editor = (JTextField) field.getEditorComponent();
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(field);
            frame.pack();
            frame.setVisible(true);
        });
        try {
            // one match, padded with blanks so the drop-down keeps its size
            SwingUtilities.invokeAndWait(() -> editor.setText("pu"));
            waitUntil(() -> entries(box).get(0).equals("PUT"));
            assertEquals(List.of("PUT", "", "", ""), entries(box));
            assertTrue(box.isPopupVisible());
            // an exact match, whatever the case, shows every option; no match shows none
            SwingUtilities.invokeAndWait(() -> editor.setText("put"));
            waitUntil(() -> entries(box).equals(List.of("GET", "POST", "PUT", "DELETE")));
            SwingUtilities.invokeAndWait(() -> editor.setText("zz"));
            waitUntil(() -> entries(box).isEmpty());
            // typed text that is not an option is still the selection
            String[] selected = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                editor.setText("PATCH");
                selected[0] = field.getSelectedOption();
            });
            assertEquals("PATCH", selected[0]);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void splitPaneRestoresAndStoresItsDividerInTheSettings(@TempDir Path dir) throws Exception {
        File settings = dir.resolve("settings.xml").toFile();
        CharlesContext context = new CharlesContext(settings);
        MemoryJSplitPane split = new MemoryJSplitPane(JSplitPane.HORIZONTAL_SPLIT, "test.divider", 120);
        assertEquals(120, split.getDividerLocation());
        split.setDividerLocation(250);
        assertEquals(250, context.getConfiguration().getUserInterfaceConfiguration().getIntProperty("test.divider", 0));

        context.saveConfig();
        new CharlesContext(settings); // the next start
        assertEquals(250, new MemoryJSplitPane(JSplitPane.VERTICAL_SPLIT, "test.divider", 120).getDividerLocation());
        assertEquals(80, new MemoryJSplitPane(JSplitPane.VERTICAL_SPLIT, "other.divider", 80).getDividerLocation());
    }
}
