package com.xk72.charles.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.DialogScript;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving through the file chooser, and closing a panel with unsaved changes, answered as a user would. */
class SaveFlowTest {

    @TempDir
    Path dir;

    private final ExtensionFileFilter txt = new ExtensionFileFilter("txt", "Text");
    private final ExtensionFileFilter csv = new ExtensionFileFilter("csv", "CSV");
    private final JFileChooser chooser = new JFileChooser();
    private final List<String> messages = new ArrayList<>();
    private boolean fail;

    /** Writes the filter's extension into the file. */
    private final SaveTarget target = new SaveTarget() {
        public File getFile() { return null; }
        public FileFilter getFilter() { return null; }
        public File resolveFile(File file) { return file; }
        public void markSaved(File file) { messages.add("saved " + file.getName()); }

        public void wHZk(File file, FileFilter filter) throws IOException {
            Files.writeString(file.toPath(), ((ExtensionFileFilter) filter).getExtension());
            if (fail) {
                throw new IOException("disk full");
            }
        }
    };

    SaveFlowTest() {
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(txt);
        chooser.addChoosableFileFilter(csv);
        chooser.setFileFilter(txt);
    }

    private DialogScript type(DialogScript script, String name) {
        return script.then(JFileChooser.class, c -> {
            c.setSelectedFile(new File(dir.toFile(), name));
            c.approveSelection();
        });
    }

    private DialogScript answer(DialogScript script, Object value) {
        return script.then(JOptionPane.class, p -> {
            messages.add(String.valueOf(p.getMessage()));
            if (panel.offerDontShow) {
                DialogScript.click(p, "Don't show this again");
            }
            p.setValue(value);
        });
    }

    @Test
    void typedNameGetsTheSelectedFiltersExtensionAndTypedExtensionPicksItsFilter() throws Throwable {
        DialogScript script = type(new DialogScript(), "report").start();
        assertTrue(FileDialogs.saveFileNamed(chooser, "report", target));
        script.await();
        assertEquals("txt", Files.readString(dir.resolve("report.txt")));

        script = type(new DialogScript(), "data.csv").start();
        assertTrue(FileDialogs.saveFile(chooser, target));
        script.await();
        assertEquals("csv", Files.readString(dir.resolve("data.csv")));
        assertEquals(List.of("saved report.txt", "saved data.csv"), messages);
    }

    @Test
    void replacingAsksFirstCancelAsksAgainAndAFailedWriteKeepsTheOldFile() throws Throwable {
        Files.writeString(dir.resolve("report.txt"), "old");
        fail = true;
        DialogScript script = answer(answer(type(answer(type(new DialogScript(), "report"), "Cancel"), "report.txt"), "Replace"),
                JOptionPane.OK_OPTION).start();
        assertFalse(FileDialogs.saveFile(chooser, target));
        script.await();
        assertEquals(List.of("A file named \"report.txt\" already exists.", "A file named \"report.txt\" already exists.", "disk full"), messages);
        assertEquals("old", Files.readString(dir.resolve("report.txt")));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }

    /** Saves its text; may offer to stop prompting. */
    private final class NotesPanel extends SavableJPanel {
        boolean prompt = true;
        boolean offerDontShow;

        NotesPanel() {
            super("Notes");
            setDirty(true);
        }

        protected void saveToFile(File file) throws IOException { Files.writeString(file.toPath(), "my notes"); }
        protected boolean isPromptToSave() { return prompt; }
        protected boolean showDontShowPrompt() { return offerDontShow; }
        protected void setPromptToSave(boolean b) { prompt = b; }
        public Component getInitialFocusComponent() { return this; }
    }

    private final NotesPanel panel = new NotesPanel();

    @Test
    void closingWithUnsavedChangesAsksCancelKeepsItOpenDontSaveCloses() throws Throwable {
        DialogScript script = answer(new DialogScript(), "Cancel").start();
        assertThrows(PropertyVetoException.class, () -> panel.setClosed(true));
        script.await();
        assertFalse(panel.isClosed());
        assertEquals("There are unsaved changes to \"Notes\".\nDo you wish to save changes?", messages.get(0));

        // "Don't show this again" ticked: reported when the prompt closes, no prompt next time
        panel.offerDontShow = true;
        script = answer(new DialogScript(), "Don't Save").start();
        panel.setClosed(true);
        script.await();
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(panel.isClosed() && panel.isDirty());
        assertFalse(panel.prompt);
        panel.setClosed(false);
        panel.setClosed(true);
        assertTrue(panel.isClosed());
        assertEquals(2, messages.size());
    }

    @Test
    void saveInThePromptSavesAndCloses() throws Throwable {
        DialogScript script = type(answer(new DialogScript(), "Save"), "notes.txt").start();
        panel.setClosed(true);
        script.await();
        assertTrue(panel.isClosed());
        assertFalse(panel.isDirty());
        assertEquals("my notes", Files.readString(panel.getFile().toPath()));
    }
}
