package com.xk72.charles.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one file name extension; directories always pass so they can be
 * browsed.
 */
public class ExtensionFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    /**
     * @param extension without the dot, e.g. "har"
     */
    public ExtensionFileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean accept(File f) {
        // Matching ignores case, e.g. "Log.HAR" passes for "har". The dot is required, so a file
        // named just "har" does not pass.
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }
}
