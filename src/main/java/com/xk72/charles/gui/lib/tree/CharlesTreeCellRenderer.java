package com.xk72.charles.gui.lib.tree;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer that shows the nodes' text with the look and feel's folder and leaf icons.
 */
public class CharlesTreeCellRenderer extends DefaultTreeCellRenderer {
}
