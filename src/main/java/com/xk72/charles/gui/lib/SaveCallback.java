package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.utils.SaveTarget;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Saves a SavableJPanel through FileDialogs: the user always picks the file, which the panel may
 * adjust, and a saved panel is clean and, if asked, closed.
 */
final class SaveCallback implements SaveTarget {

    private SavableJPanel panel;
    private boolean closeAfterSave;

    SaveCallback(SavableJPanel panel, boolean closeAfterSave) {
        this.panel = panel;
        this.closeAfterSave = closeAfterSave;
    }

    /**
     * None, so the user is asked; the panel's current name is only suggested.
     */
    @Override
    public File getFile() {
        return null;
    }

    @Override
    public FileFilter getFilter() {
        return null;
    }

    @Override
    public File resolveFile(File file) {
        // The panel may return a different file from the one the user chose, and that file is the
        // one written.
        return panel.approveFile(file);
    }

    @Override
    public void writeFile(File file, FileFilter filter) throws IOException {
        // The filter is ignored; the panel decides the format.
        panel.saveToFile(file);
    }

    @Override
    public void markSaved(File file) {
        panel.setFile(file);
        // The panel is marked clean before it is asked to close, so it closes as a saved panel.
        panel.setDirty(false);
        if (closeAfterSave) {
            try {
                panel.setClosed(true);
            } catch (PropertyVetoException e) {
                // the panel refused to close: it stays open, saved
            }
        }
    }
}
