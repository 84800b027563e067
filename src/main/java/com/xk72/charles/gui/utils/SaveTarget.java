package com.xk72.charles.gui.utils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * What FileDialogs saves: it may name its file and format, may adjust the file the user chose, and
 * writes itself in the chosen format.
 */
public interface SaveTarget {

    /**
     * The file to write without asking, or null to ask the user.
     */
    File getFile();

    /**
     * The format used with getFile().
     */
    FileFilter getFilter();

    /**
     * The file to write for the one the user chose.
     */
    File resolveFile(File file);

    /**
     * Writes the content to the file in the format of the filter.
     */
    void writeFile(File file, FileFilter filter) throws IOException;

    /**
     * Called once the file has been written.
     */
    void markSaved(File file);
}
