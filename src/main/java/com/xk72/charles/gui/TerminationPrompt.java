package com.xk72.charles.gui;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.unsafe.TerminationCheck;

import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start's answer to a quit signal (SIGTERM, SIGINT): asks the user while the main window is
 * showing, and quits without asking while it is not (hidden in the tray). Before quitting the
 * proxy stops.
 */
final class TerminationPrompt implements TerminationCheck {
    private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.Termination");

    private final Window window;
    private final ProxyManager proxyManager;

    TerminationPrompt(Window window, ProxyManager proxyManager) {
        this.window = window;
        this.proxyManager = proxyManager;
    }

    @Override
    public boolean shouldTerminate() {
        // Only a showing window asks. With it hidden, the program quits with no question.
        if (window.isShowing() && !ask()) {
            return false;
        }
        try {
            // A failure to stop is logged, and the quit goes ahead anyway.
            proxyManager.stop();
        } catch (IOException e) {
            logger.warn("Failed to stop the proxy: " + e, e);
        }
        return true;
    }

    /**
     * Whether the user answers Yes; a question that could not be asked counts as Yes.
     */
    private boolean ask() {
        // Starts as Yes, so if the dialog cannot be shown the program still quits.
        int[] answer = { JOptionPane.YES_OPTION };
        try {
            SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(window, "Do you want to quit?", "Quit", JOptionPane.YES_NO_OPTION));
        } catch (InterruptedException | InvocationTargetException e) {
            logger.warn("Failed to ask before quitting: " + e, e);
        }
        // Closing the dialog without answering counts as No.
        return answer[0] == JOptionPane.YES_OPTION;
    }
}
