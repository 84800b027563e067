package com.xk72.charles.gui.lib.table;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer for plain table cells, and the base of the other cell renderers: a label showing
 * the value's text.
 */
public class CharlesDefaultTableCellRenderer extends DefaultTableCellRenderer {
}
