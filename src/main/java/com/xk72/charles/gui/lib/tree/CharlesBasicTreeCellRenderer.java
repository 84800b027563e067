package com.xk72.charles.gui.lib.tree;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer that shows the nodes' text without icons.
 */
public class CharlesBasicTreeCellRenderer extends DefaultTreeCellRenderer {

    public CharlesBasicTreeCellRenderer() {
        setLeafIcon(null);
        setOpenIcon(null);
        setClosedIcon(null);
    }
}
