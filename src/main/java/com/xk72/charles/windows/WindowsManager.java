/*
 * Loads the jawt and charles native libraries once, at class initialization, and reports whether
 * each load succeeded; the two loads are independent, so one can fail while the other loads.
 */
package com.xk72.charles.windows;

import com.xk72.amf.rpc.AMFRPC;

import java.awt.GraphicsEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for Windows functionality.
 */
public final class WindowsManager {
    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.windows.WindowsManager");
    private static boolean jawtLoaded;
    private static boolean charlesLoaded;

    static {
        // On a non-Windows or headless system no load is attempted and both flags stay false.
        if (!AMFRPC.isWindows() || GraphicsEnvironment.isHeadless()) {
            jawtLoaded = false;
            charlesLoaded = false;
        } else {
            try {
                System.loadLibrary("jawt");
                jawtLoaded = true;
            } catch (Throwable th) {
                logger.warn(th.toString(), th);
                jawtLoaded = false;
            }

            try {
                System.loadLibrary("charles");
                charlesLoaded = true;
            } catch (Throwable th) {
                logger.warn(th.toString(), th);
                charlesLoaded = false;
            }
        }
    }

    public static boolean isCharlesLoaded() {
        return charlesLoaded;
    }

    public static boolean isJawtLoaded() {
        return jawtLoaded;
    }
}
