package com.xk72.charles.gui.lib.table;

import com.xk72.charles.gui.utils.PopupWindows;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows a cell's value in full, in a small window at the point clicked.
 */
public final class PopupTableCellViewer {

    private PopupTableCellViewer() {
    }

    /**
     * @param at the point in the table's coordinates
     */
    public static void showValue(Object value, Point at, JTable table) {
        JTextArea text = new JTextArea(value != null ? value.toString() : "");
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(text);
        scrollPane.setPreferredSize(new Dimension(400, 200));
        Point screen = new Point(at);
        SwingUtilities.convertPointToScreen(screen, table);
        PopupWindows.showDialogAt("Value", scrollPane, table, screen);
    }
}
