package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

/**
 * The rows of the FLV summary, which are not editable.
 */
class FLVBodyViewerClosure extends DefaultTableModel {

    final FLVBodyViewer owner;

    FLVBodyViewerClosure(FLVBodyViewer owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
