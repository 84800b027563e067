/*
 * A tree table for the SWF viewer that refits column widths to content on every layout pass,
 * before the superclass lays out the columns.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.utils.TableUtils;

class SWFTreeTable extends JTreeTable {
    
    final SWFBodyViewer owner;
    
    SWFTreeTable(SWFBodyViewer owner, com.xk72.charles.gui.lib.treetable.TreeTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public void doLayout() {
        TableUtils.fitColumnWidths(this);
        super.doLayout();
    }

}
