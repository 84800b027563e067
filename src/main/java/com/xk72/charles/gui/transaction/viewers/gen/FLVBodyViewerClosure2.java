package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The FLV summary table, named by the key its column states go under.
 */
class FLVBodyViewerClosure2 extends JTable {

    final FLVBodyViewer owner;

    FLVBodyViewerClosure2(FLVBodyViewer owner, TableModel model, String stateKey) {
        super(model);
        this.owner = owner;
        setName(stateKey);
    }
}
