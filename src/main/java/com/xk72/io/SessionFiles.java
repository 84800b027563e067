package com.xk72.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes files so that a failed write never leaves a half-written file in place.
 */
public final class SessionFiles {

    private SessionFiles() {
    }

    /**
     * The writer writes a temporary file beside the destination, which then replaces the
     * destination. If the writer fails, the temporary file is deleted and the destination is left
     * as it was.
     */
    public static void write(File file, FileContentWriter writer) throws IOException {
        // The absolute file is used, so a bare name still has a parent directory.
        File dir = file.getAbsoluteFile().getParentFile();
        // The temporary file is created in the destination's directory so the move can be a
        // rename, and named as ".<name>.<digits>.tmp".
        File temp = File.createTempFile("." + file.getName() + ".", ".tmp", dir);
        try {
            writer.writeTo(temp);
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // not every file system moves atomically
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // A successful move leaves no temporary file, so this deletes only after a failure.
            Files.deleteIfExists(temp.toPath());
        }
    }
}
