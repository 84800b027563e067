/*
 * Entry point that opens the file named by its first argument and then activates the context,
 * doing both on the Swing event thread.
 */
package com.xk72.charles.windows;

import com.xk72.charles.CharlesContext;
import com.xk72.util.ExceptionMessages;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class WindowsDDEManager$Execute implements Runnable {
    private final String file;

    public static void main(String[] args) {
        // Only args[0] is read, and an empty array throws before anything is queued.
        SwingUtilities.invokeLater(new WindowsDDEManager$Execute(args[0]));
    }

    private WindowsDDEManager$Execute(String file) {
        this.file = file;
    }

    public void run() {
        try {
            File f = new File(file);
            CharlesContext.getInstance().getFileManager().openFile(f);
        } catch (IOException e) {
            WindowsDDEManager.logger.warn(e.toString(), e);
            CharlesContext.getInstance().error("Open Failed", "Charles could not open this file due to the following error: " + ExceptionMessages.getMessage(e));
        }
        // Activation runs whether or not the open failed.
        CharlesContext.getInstance().activate();
    }
}
