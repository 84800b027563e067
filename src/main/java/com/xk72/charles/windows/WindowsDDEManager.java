/*
 * Static entry points that hand work to the Execute and Activate classes by name through
 * MainLauncher.runMain, using MainLauncher's class loader. Any Throwable is logged rather than
 * passed on.
 */
package com.xk72.charles.windows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsDDEManager {
    /**
     * Package-visible so the Execute class can log open failures under this logger.
     */
    static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.windows.WindowsDDEManager");

    private WindowsDDEManager() {
    }

    public static void execute(String file) {
        try {
            String[] inputs = new String[]{file};
            com.xk72.lib.MainLauncher.runMain(WindowsDDEManager$Execute.class.getName(), inputs, com.xk72.lib.MainLauncher.getClassLoader());
        } catch (Throwable th) {
            logger.error("WindowsDDEManager failed to execute: " + th, th);
        }
    }

    public static void activate(String file) {
        // A null or empty file name means activation only.
        if (file != null && file.length() > 0) {
            execute(file);
            return;
        }
        try {
            com.xk72.lib.MainLauncher.runMain(WindowsDDEManager$Activate.class.getName(), null, com.xk72.lib.MainLauncher.getClassLoader());
        } catch (Throwable th) {
            logger.error("WindowsDDEManager failed to activate: " + th, th);
        }
    }

}
