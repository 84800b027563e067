package com.xk72.charles.gui.utils;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.Transaction;

/**
 * Fonts for columns of numbers.
 */
public final class TableDisplay {

    /**
     * Draws the component's text without kerning or ligatures, so that each digit keeps its own
     * width and numbers of one length line up in a column.
     */
    public static void disableKerning(JComponent component) {
        Font font = component.getFont();
        // Skipped when kerning is already off, so repeated calls don't derive a new font each
        // time.
        if (font != null && !Integer.valueOf(0).equals(font.getAttributes().get(TextAttribute.KERNING))) {
            // A value of 0 turns each attribute off.
            component.setFont(font.deriveFont(Map.of(TextAttribute.KERNING, 0, TextAttribute.LIGATURES, 0)));
        }
    }

    /**
     * An instance keeps the expansion of tree tables by transaction, for viewers that show one
     * transaction after another; keys are weak, so a dropped transaction's state goes with it.
     */
    private final Map<Transaction, boolean[]> expansions = new WeakHashMap<>();

    /**
     * Saves which rows of the tree table are expanded, for the transaction.
     */
    public void saveExpansion(Transaction t, JTreeTable treeTable) {
        // Saved per transaction. A later save for the same transaction replaces the earlier one.
        expansions.put(t, TreeExpansion.getExpandedRows(treeTable.getTree()));
    }

    /**
     * Expands the rows saved for the transaction, if any.
     */
    public void restoreExpansion(Transaction t, JTreeTable treeTable) {
        // Rows are saved by index, so they match only if the tree has the same shape as when
        // saved.
        boolean[] rows = expansions.get(t);
        if (rows != null) {
            TreeExpansion.setExpandedRows(rows, treeTable.getTree());
        }
    }
}
