package com.xk72.charles.gui.transaction.editors.protobuf;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * The combo box editor of ProtobufTableCellEditor, for enum and bool cells.
 */
final class ProtocolBuffersTableCellEditorClosure extends DefaultCellEditor {
    final ProtobufTableCellEditor owner;

    ProtocolBuffersTableCellEditorClosure(ProtobufTableCellEditor owner, JComboBox<?> comboBox) {
        super(comboBox);
        this.owner = owner;
    }
}
