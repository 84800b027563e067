package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.utils.TableUtils;

class AMFBodyViewer$2 extends JTreeTable {
    final AMFBodyViewer owner;

    AMFBodyViewer$2(AMFBodyViewer owner, TreeTableModel treeTableModel) {
        super(treeTableModel);
        this.owner = owner;
    }

    @Override
    public void doLayout() {
        // Column widths are refitted to the content on every layout pass, before the normal layout
        // runs.
        TableUtils.fitColumnWidths(this);
        super.doLayout();
    }
}
