/*
 * Checks PopupWindows.showDialog over a real frame. A DialogScript, started before the dialogs
 * open, answers the first dialog with Escape once its window sits centred on the parent panel, and
 * the second with OK. The counter ok records listener calls, and the bounds and centre arrays
 * carry the positions measured on the event thread back to the assertions.
 */
package com.xk72.charles.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.xk72.charles.gui.DialogScript;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** Dialogs built around a component. */
class PopupWindowsTest {

    @Test
    void dialogOpensOverItsParentEscapeClosesItAndOkRunsTheListener() throws Throwable {
        JFrame frame = new JFrame("parent");
        JPanel parent = new JPanel();
        JLabel content = new JLabel("Settings go here");
        AtomicInteger ok = new AtomicInteger();
        // One-element arrays let the timer lambda store values that the test thread reads later.
        Rectangle[] bounds = new Rectangle[1];
        Point[] centre = new Point[1];
        SwingUtilities.invokeAndWait(() -> {
            frame.add(parent);
            frame.setBounds(300, 200, 500, 400);
            frame.setVisible(true);
        });
        try {
            DialogScript script = new DialogScript().then(JLabel.class, c -> {
                // read until the window system has settled the new window's place, for up to 5 s
                AtomicInteger reads = new AtomicInteger();
                // A 100 ms Swing timer polls on the event thread and gives up after 50 reads,
                // about 5 s.
                Timer settled = new Timer(100, null);
                settled.addActionListener(e -> {
                    bounds[0] = SwingUtilities.getWindowAncestor(c).getBounds();
                    // The parent panel's centre, converted to screen coordinates, is compared with
                    // the centre of the dialog window.
                    centre[0] = new Point(parent.getWidth() / 2, parent.getHeight() / 2);
                    SwingUtilities.convertPointToScreen(centre[0], parent);
                    if (reads.incrementAndGet() >= 50 || centre[0].distance(bounds[0].getCenterX(), bounds[0].getCenterY()) <= 1) {
                        settled.stop();
                        // Escape goes through the key bindings of the label inside the dialog, so
                        // the dialog's own binding handles it.
                        SwingUtilities.processKeyBindings(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
                    }
                });
                settled.start();
            }).then(JLabel.class, c -> DialogScript.click(SwingUtilities.getWindowAncestor(c), "OK")).start();

            // The assertions right after this rely on the call returning only once Escape has
            // closed the dialog.
            JDialog dialog = PopupWindows.showDialog("Settings", content, e -> ok.incrementAndGet(), parent);
            // Escape disposed of the dialog without running the listener.
            assertFalse(dialog.isDisplayable());
            assertEquals(frame, dialog.getOwner());
            assertEquals(0, ok.get());
            // Within 1 pixel of the parent's centre on each axis.
            assertEquals(centre[0].getX(), bounds[0].getCenterX(), 1);
            assertEquals(centre[0].getY(), bounds[0].getCenterY(), 1);

            // The script's OK step closes this second dialog, which runs the listener once.
            PopupWindows.showDialog("Settings", content, e -> ok.incrementAndGet(), parent);
            script.await();
            assertEquals(1, ok.get());
        } finally {
            // Disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
