package com.xk72.io;

import java.io.File;
import java.io.IOException;

/**
 * Writes content to a file; SessionFiles hands it the file to write.
 */
public interface FileContentWriter {

    /**
     * Writes the whole content to the file given, a temporary file. Throwing leaves the
     * destination as it was.
     */
    void writeTo(File file) throws IOException;
}
