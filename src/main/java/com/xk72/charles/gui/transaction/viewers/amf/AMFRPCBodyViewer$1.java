package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.utils.TableUtils;

class AMFRPCBodyViewer$1 extends JTreeTable {
    final AMFRPCViewer owner;

    AMFRPCBodyViewer$1(AMFRPCViewer viewer, TreeTableModel treeTableModel) {
        super(treeTableModel);
        this.owner = viewer;
    }

    @Override
    public void doLayout() {
        // Refits column widths to the current content before each layout, so columns follow the
        // decoded data.
        TableUtils.fitColumnWidths(this);
        super.doLayout();
    }
}
