package com.xk72.charles.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.DialogScript;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.textdiff.util.diff.DiffHunk;

/** Dialogs built around a component, and the side-by-side diff list. */
class PopupWindowsTest {

    @Test
    void dialogOpensOverItsParentEscapeClosesItAndOkRunsTheListener() throws Throwable {
        JFrame frame = new JFrame("parent");
        JPanel parent = new JPanel();
        JLabel content = new JLabel("Settings go here");
        AtomicInteger ok = new AtomicInteger();
        Rectangle[] bounds = new Rectangle[1];
        Point[] centre = new Point[1];
        SwingUtilities.invokeAndWait(() -> {
            frame.add(parent);
            frame.setBounds(300, 200, 500, 400);
            frame.setVisible(true);
        });
        try {
            DialogScript script = new DialogScript().then(JLabel.class, c -> {
                // read once the window system has settled the new window's place
                Timer settled = new Timer(300, e -> {
                    bounds[0] = SwingUtilities.getWindowAncestor(c).getBounds();
                    centre[0] = new Point(parent.getWidth() / 2, parent.getHeight() / 2);
                    SwingUtilities.convertPointToScreen(centre[0], parent);
                    SwingUtilities.processKeyBindings(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
                });
                settled.setRepeats(false);
                settled.start();
            }).then(JLabel.class, c -> DialogScript.click(SwingUtilities.getWindowAncestor(c), "OK")).start();

            JDialog dialog = PopupWindows.showDialog("Settings", content, e -> ok.incrementAndGet(), parent);
            assertFalse(dialog.isDisplayable());
            assertEquals(frame, dialog.getOwner());
            assertEquals(0, ok.get());
            assertEquals(centre[0].getX(), bounds[0].getCenterX(), 1);
            assertEquals(centre[0].getY(), bounds[0].getCenterY(), 1);

            PopupWindows.showDialog("Settings", content, e -> ok.incrementAndGet(), parent);
            script.await();
            assertEquals(1, ok.get());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void diffListShowsUnchangedRemovedChangedAndAddedLines() {
        List<String> oldLines = List.of("a", "b", "c", "d", "e");
        List<String> newLines = List.of("a", "c", "X", "e", "f");
        PopupWindows diff = new PopupWindows();
        diff.setDiff(oldLines.toArray(), newLines.toArray(), DiffHunk.diff(oldLines, newLines));

        List<JList<?>> lists = new ArrayList<>(); // left, then right
        DialogScript.find(diff.getComponent(), c -> c instanceof JList && !lists.add((JList<?>) c));
        // "-" removed (red), "~" changed (yellow), "+" added (green); an empty side stays plain
        assertEquals(List.of("a", "b-", "c", "d~", "e", ""), rows(lists.get(0)));
        assertEquals(List.of("a", "", "c", "X~", "e", "f+"), rows(lists.get(1)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(JList list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            JLabel label = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
            Color bg = label.getBackground();
            rows.add(label.getText() + (bg.equals(list.getBackground()) ? "" : bg.getRed() < bg.getGreen() ? "+" : bg.getGreen() < bg.getRed() ? "-" : "~"));
        }
        return rows;
    }

    @Test
    void lookAndFeelOnLinuxIsThePlatformDefault() throws Exception {
        SwingUtilities.invokeAndWait(() -> UIUtils.applyLookAndFeel(null, null));
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        assertEquals(UIManager.getFont("Label.font").getName(), UIManager.getFont("TextArea.font").getName());
    }
}
