/*
 * Drives the save flow through a real JFileChooser whose dialogs are answered by DialogScript
 * steps queued before the save call and awaited after it. The chooser offers only the txt and csv
 * filters, with txt selected, and the SaveTarget writes the chosen filter's extension into the
 * file, so the file's content shows which filter the flow used. Option-pane messages and each
 * markSaved call go into one list, which the tests compare in order. Setting fail makes every
 * write throw after it has written.
 */
package com.xk72.charles.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.DialogScript;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving through the file chooser, answered as a user would. */
class SaveFlowTest {

    /**
     * JUnit gives each test a new empty directory, so the file count and the "old" content checks
     * see only what the test itself made.
     */
    @TempDir
    Path dir;

    private final ExtensionFileFilter txt = new ExtensionFileFilter("txt", "Text");
    private final ExtensionFileFilter csv = new ExtensionFileFilter("csv", "CSV");
    private final JFileChooser chooser = new JFileChooser();
    private final List<String> messages = new ArrayList<>();
    /**
     * When true, writeFile throws only after writing, so a test can check what the flow leaves
     * behind when a write fails.
     */
    private boolean fail;

    /** Writes the filter's extension into the file. */
    private final SaveTarget target = new SaveTarget() {
        public File getFile() { return null; }
        public FileFilter getFilter() { return null; }
        public File resolveFile(File file) { return file; }
        public void markSaved(File file) { messages.add("saved " + file.getName()); }

        // The cast needs the flow to pass one of the chooser's ExtensionFileFilters; the
        // constructor turns off the accept-all filter so no other kind is offered.
        public void writeFile(File file, FileFilter filter) throws IOException {
            // Writing comes before the fail check, yet the second test still expects report.txt to
            // read "old" and no second file to remain in the directory.
            Files.writeString(file.toPath(), ((ExtensionFileFilter) filter).getExtension());
            if (fail) {
                throw new IOException("disk full");
            }
        }
    };

    SaveFlowTest() {
        // With accept-all off, txt and csv are the only choices, and txt starts selected, which
        // the first save relies on to add ".txt".
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(txt);
        chooser.addChoosableFileFilter(csv);
        chooser.setFileFilter(txt);
    }

    /**
     * Queues a step that fills the next chooser with a name inside the temp directory and approves
     * it, as pressing Save would; the returned script lets the tests chain steps in the order the
     * dialogs are expected to appear.
     */
    private DialogScript type(DialogScript script, String name) {
        return script.then(JFileChooser.class, c -> {
            c.setSelectedFile(new File(dir.toFile(), name));
            c.approveSelection();
        });
    }

    /**
     * Queues a step for the next option pane that records its message and then sets the value the
     * user picks, either a button label or an option constant.
     */
    private DialogScript answer(DialogScript script, Object value) {
        return script.then(JOptionPane.class, p -> {
            messages.add(String.valueOf(p.getMessage()));
            p.setValue(value);
        });
    }

    @Test
    void typedNameGetsTheSelectedFiltersExtensionAndTypedExtensionPicksItsFilter() throws Throwable {
        // The script is started before the blocking save call so its steps can answer the modal
        // chooser, and awaited once the call returns.
        DialogScript script = type(new DialogScript(), "report").start();
        // "report" has no extension, so the selected txt filter supplies one: the file becomes
        // report.txt and holds "txt".
        assertTrue(FileDialogs.saveFileNamed(chooser, "report", target));
        script.await();
        assertEquals("txt", Files.readString(dir.resolve("report.txt")));

        // The typed ".csv" ending picks the csv filter even though txt is selected, and the inner
        // ".data" stays part of the name.
        script = type(new DialogScript(), "q1.data.csv").start();
        assertTrue(FileDialogs.saveFile(chooser, target));
        script.await();
        assertEquals("csv", Files.readString(dir.resolve("q1.data.csv")));
        assertEquals(List.of("saved report.txt", "saved q1.data.csv"), messages);
    }

    @Test
    void replacingAsksFirstCancelAsksAgainAndAFailedWriteKeepsTheOldFile() throws Throwable {
        Files.writeString(dir.resolve("report.txt"), "old");
        fail = true;
        // The calls nest innermost first, so the dialogs run: type report, answer Cancel to the
        // replace question, type report.txt, answer Replace, then OK on the error.
        DialogScript script = answer(answer(type(answer(type(new DialogScript(), "report"), "Cancel"), "report.txt"), "Replace"),
                JOptionPane.OK_OPTION).start();
        assertFalse(FileDialogs.saveFile(chooser, target));
        script.await();
        // The replace question appears once for each typed name and the write's exception message
        // comes last; with the save failed, no "saved" entry is recorded.
        assertEquals(List.of("A file named \"report.txt\" already exists.", "A file named \"report.txt\" already exists.", "disk full"), messages);
        assertEquals("old", Files.readString(dir.resolve("report.txt")));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }
}
