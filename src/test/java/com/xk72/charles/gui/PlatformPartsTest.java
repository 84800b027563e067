package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.unsafe.TerminationHooks;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class PlatformPartsTest {

    private static ProxyManager startedProxy() throws Exception {
        ProxyConfiguration config = new ProxyConfiguration();
        config.setPort(0);
        ProxyManager proxy = new ProxyManager(config, null);
        proxy.start();
        return proxy;
    }

    /** Whether the port can be bound within the time, i.e. the proxy let go of it. */
    private static boolean free(int port, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            try (ServerSocket s = new ServerSocket(port)) {
                return true;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
            }
        }
    }

    @Test
    void quitSignalAsksWhileTheWindowShowsAndQuitsAtOnceWhileItIsHidden() throws Throwable {
        JFrame frame = new JFrame("Main");
        ProxyManager proxy = startedProxy();
        int port = proxy.getServer().getLocalPort();
        // hidden (in the tray): no question, the proxy stops
        assertTrue(new TerminationPrompt(frame, proxy).shouldTerminate());
        assertTrue(free(port, 5000));

        proxy = startedProxy();
        port = proxy.getServer().getLocalPort();
        TerminationPrompt prompt = new TerminationPrompt(frame, proxy);
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        DialogScript no = new DialogScript().then(JOptionPane.class, pane -> DialogScript.click(pane, "No")).start();
        assertFalse(prompt.shouldTerminate());
        no.await();
        assertFalse(free(port, 0));
        DialogScript yes = new DialogScript().then(JOptionPane.class, pane -> DialogScript.click(pane, "Yes")).start();
        assertTrue(prompt.shouldTerminate());
        yes.await();
        assertTrue(free(port, 5000));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void terminationHooksPassTheSignalToTheCheck() throws Exception {
        Signal term = new Signal("TERM");
        Signal interrupt = new Signal("INT");
        SignalHandler previous = Signal.handle(term, SignalHandler.SIG_DFL);
        Signal.handle(term, previous);
        SignalHandler previousInt = Signal.handle(interrupt, SignalHandler.SIG_DFL);
        Signal.handle(interrupt, previousInt);
        CountDownLatch asked = new CountDownLatch(1);
        TerminationHooks.installHook(() -> {
            asked.countDown();
            return false;
        });
        try {
            // the check says no: the signal is swallowed and this JVM goes on
            Signal.raise(term);
            assertTrue(asked.await(10, TimeUnit.SECONDS));
        } finally {
            Signal.handle(term, previous);
            Signal.handle(interrupt, previousInt);
        }
    }

    @Test
    void splashShowsAndCloses() throws Exception {
        SplashHolder holder = new SplashHolder();
        SwingUtilities.invokeAndWait(new SplashShower(holder));
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(holder.splashWindow.isShowing());
            holder.splashWindow.dispose();
            assertFalse(holder.splashWindow.isShowing());
        });
    }

    @Test
    void trayItemHidesAndShowsTheWindowAndItsLabelFollows() throws Exception {
        // a tray manager gives the X display a system tray, where one is installed
        Process tray = new File("/usr/bin/trayer").canExecute() ? new ProcessBuilder("/usr/bin/trayer").start() : null;
        try {
            for (int i = 0; i < 50 && tray != null && !SystemTray.isSupported(); i++) {
                Thread.sleep(100);
            }
            Assumptions.assumeTrue(SystemTray.isSupported(), "no system tray on this display");
            JFrame frame = new JFrame("Main");
            TrayHandles handles = SessionWindowTest.onEdt(() -> {
                frame.setVisible(true);
                return TrayInstaller.install(frame);
            });
            assertNotNull(handles);
            assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(handles.trayIcon));
            MenuItem item = handles.trayIcon.getPopupMenu().getItem(0);
            assertEquals("Hide Charles", item.getLabel());
            for (boolean showing : new boolean[] { false, true }) {
                SwingUtilities.invokeAndWait(() -> item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "")));
                SessionWindowTest.waitFor(() -> frame.isShowing() == showing && item.getLabel().equals(showing ? "Hide Charles" : "Show Charles"));
            }
            SwingUtilities.invokeAndWait(() -> {
                SystemTray.getSystemTray().remove(handles.trayIcon);
                frame.dispose();
            });
        } finally {
            if (tray != null) {
                tray.destroy();
            }
        }
    }
}
