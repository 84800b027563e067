/*
 * Provides one shared file chooser and a save flow built on it. getConfiguredFileChooser creates
 * the chooser once, starting in the configured current directory when it exists, and resets its
 * settings on every call. saveFileNamed takes the file from the SaveTarget or, failing that, loops
 * over a save dialog. That loop adds a missing extension from the selected filter, matches an
 * existing extension to a filter and confirms overwrites. The chosen file and filter go to
 * SessionFiles.write through a FileSaveHandler; any failure is reported in an error dialog and
 * returns false.
 */
package com.xk72.charles.gui.utils;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.io.SessionFiles;
import com.xk72.util.ExceptionMessages;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileDialogs {

    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.gui.lib.FileChooserUtil");
    /**
     * Created lazily and reused, so the chooser keeps its last directory between dialogs; null
     * until getConfiguredFileChooser first runs.
     */
    private static JFileChooser fileChooser;

    public static JFileChooser getConfiguredFileChooser() {
        if (fileChooser == null) {
            File dir = null;
            String dirname = CharlesContext.getInstance().getConfiguration().getStartupConfiguration().getCurrentDirectory();
            if (dirname != null) {
                dir = new File(dirname);
                // A configured directory that no longer exists falls back to the chooser's default
                // directory.
                if (!dir.exists()) {
                    dir = null;
                }
            }
            if (dir != null) {
                fileChooser = new JFileChooser(dir);
            } else {
                fileChooser = new JFileChooser();
            }
        }

        // Because the instance is shared, every call clears the filters, title, button text and
        // selection modes a previous caller may have changed.
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.resetChoosableFileFilters();
        fileChooser.setDialogTitle(null);
        fileChooser.setApproveButtonText(null);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        return fileChooser;
    }

    public static JFileChooser getFileChooserInstance() {
        // Returns the shared chooser as last configured, or null before getConfiguredFileChooser
        // has run.
        return fileChooser;
    }

    public static boolean saveFile(final JFileChooser chooser, final SaveTarget target) {
        return saveFileNamed(chooser, null, target);
    }

    public static boolean saveFileNamed(final JFileChooser chooser, final String filename, final SaveTarget target) {
        if (filename != null) {
            final FileChooserUI ui = chooser.getUI();
            try {
                // Prefills the name only when the chooser UI has a public setFileName(String); any
                // reflection failure is ignored and the dialog opens without a name.
                ui.getClass().getMethod("setFileName", new Class[]{String.class}).invoke(ui, new Object[]{filename});
            } catch (NoSuchMethodException thrown) {
            } catch (SecurityException thrown) {
            } catch (IllegalAccessException thrown) {
            } catch (IllegalArgumentException thrown) {
            } catch (InvocationTargetException thrown) {
            }
        }
        File resultFile = target.getFile();
        FileFilter fileFilter = target.getFilter();
        // A target that supplies its own file skips the dialog and keeps the target's filter.
        if (resultFile == null) {

            // prompt for a destination when one is not supplied by the target
            loop:
            while (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) == JFileChooser.APPROVE_OPTION) {
                resultFile = chooser.getSelectedFile();
                if (resultFile == null) {
                    // No selection ends the loop with no file, so nothing is written and the
                    // method returns false.
                    break;
                }
                // The target may adjust the chosen file here, before the extension and overwrite
                // checks see it.
                resultFile = target.resolveFile(resultFile);
                fileFilter = chooser.getFileFilter();

                if (resultFile.getName().indexOf('.') == -1) {
                    // if the file we're saving doesn't have a specified extension, use
                    // a chosen file filter to specify an extension for it
                    if (fileFilter instanceof ExtensionFileFilter) {
                        // Example: "report" with a selected filter whose extension is "txt"
                        // becomes "report.txt" in the same directory.
                        resultFile = new File(resultFile.getParentFile(), resultFile.getName() + "." + ((ExtensionFileFilter) fileFilter).getExtension());
                    } else {
                        ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                                "Please choose a file type and try again.",
                                "Save Failed", JOptionPane.ERROR_MESSAGE
                        );
                        // Clearing the file and continuing reopens the save dialog; cancelling it
                        // then returns false.
                        resultFile = null;
                        continue;
                    }
                } else {
                    // if it does have an extension matching one of our filters, attribute that
                    // filter to the file so that we can set the target (a selected filter with
                    // that extension is kept). The extension is everything after the last dot:
                    // "a.b.c" yields "c".
                    final String extension = resultFile.getName().substring(resultFile.getName().lastIndexOf('.') + 1);
                    // A selected filter with a matching extension is kept; otherwise the first
                    // choosable ExtensionFileFilter with that extension wins, and if none matches
                    // the selected filter stays as it is.
                    if (!(fileFilter instanceof ExtensionFileFilter) || !extension.equals(((ExtensionFileFilter) fileFilter).getExtension())) {
                        for (final FileFilter iteratingFilter : chooser.getChoosableFileFilters()) {
                            if (iteratingFilter instanceof ExtensionFileFilter) {
                                if (extension.equals(((ExtensionFileFilter) iteratingFilter).getExtension())) {
                                    fileFilter = iteratingFilter;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (resultFile.exists()) {
                    final int choice = ExtendedJOptionPane.showOptionDialog(
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                            "A file named \"" + resultFile.getName() + "\" already exists.",
                            "Replace Existing File",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null, new String[]{"Replace", "Cancel"}, "Replace");
                    // Index 0 is the "Replace" option and leaves the outer loop with the file;
                    // Cancel or closing the prompt gives another value, clears the file and shows
                    // the save dialog again.
                    switch (choice) {
                        case 0:
                            break loop;
                        default:
                            resultFile = null;
                            break; // ask again
                    }
                } else {
                    // A file that does not exist yet needs no confirmation.
                    break;
                }
            }
        }

        if (resultFile != null) {
            try {
                SessionFiles.write(resultFile, new FileSaveHandler(target, fileFilter));
                // markSaved runs only after the write completes without an exception.
                target.markSaved(resultFile);
                return true;
            } catch (Exception thrown) {
                logger.warn(thrown.toString(), thrown);
                // A ConcurrentModificationException gets a message about the session changing
                // during the save; every other exception shows the ExceptionMessages text.
                if (thrown instanceof ConcurrentModificationException) {
                    ExtendedJOptionPane.showMessageDialog(
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                            "The recording session was updated while being saved to file, please try again.\n\n" +
                                    "You may need to stop recording to successfully complete the operation.",
                            "Save Failed", JOptionPane.ERROR_MESSAGE
                    );
                } else {
                    ExtendedJOptionPane.showMessageDialog(
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                            ExceptionMessages.getMessage(thrown), "Save Failed", JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        }
        // Reached on cancel, on an empty selection or after a failed write.
        return false;
    }
}
