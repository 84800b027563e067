/*
 * Table model that makes the Protobuf message tree editable. Only column 2 of field rows (the
 * value) and column 0 of rows with an editable key (a map entry's key) accept edits. setValueAt
 * writes the typed text into the row. A key is first checked against the map's key field, then
 * stored, then the map node rebuilds its rows and is told which field changed. Any exception from
 * these steps is shown as an application error message instead of reaching the table.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.protobuf.EditableFieldRow;
import com.xk72.charles.gui.transaction.viewers.protobuf.MessageTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufParseResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.EditableKeyRow;
import com.xk72.protobuf.MessageContext;
import com.xk72.protobuf.MapKeyParser;

public final class ProtobufTableEditor extends MessageTreeTableModel {
    public ProtobufTableEditor(final ProtobufParseResult parseResult) {
        // The parse result supplies both the messages to show and the registry the message context
        // resolves types with.
        super(new MessageContext(parseResult.getRegistry()), parseResult.getMessages(), true);
    }

    public final boolean isCellEditable(final Object object, final int column) {
        // Values are editable on every field row; the key column only when that row reports an
        // editable key.
        if ((object instanceof EditableFieldRow) && (column == 2)) {
            return true;
        } else if ((object instanceof EditableFieldRow) && ((EditableFieldRow) object).hasEditableKey() && (column == 0)) {
            return true;
        } else if ((object instanceof EditableKeyRow) && ((EditableKeyRow) object).hasEditableKey() && (column == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setValueAt(final Object value, final Object target, final int column) {
        if (target instanceof EditableFieldRow) {
            if (column == 0) {
                try {
                    final MapFieldNode be = (MapFieldNode) ((EditableFieldRow) target).getParentRow();
                    // Called only to validate the text, and its result is discarded; if it throws,
                    // setKeyText never runs and the key keeps its old text.
                    MapKeyParser.parseKey(be.getKeyField(), (String) value);
                    ((EditableFieldRow) target).setKeyText((String) value);
                    // The node's rows are rebuilt after the key changes and before the change is
                    // reported.
                    be.rebuildRows();
                    be.onRowFieldChanged(((EditableFieldRow) target).getFieldDescriptor());
                } catch (Exception e) {
                    CharlesContext.getInstance().error("An error occurred updating the key value: " + e.getMessage());
                }
            }

            // Separate from the key branch; for any one call only the branch matching the column
            // runs.
            if (column == 2) {
                try {
                    ((EditableFieldRow) target).setValueText((String) value);
                } catch (Exception e) {
                    CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                }
            }
        }

        // Rows that carry only a key follow the same validate, store, rebuild and report sequence.
        if ((target instanceof EditableKeyRow) && (column == 0)) {
            try {
                final MapFieldNode be = (MapFieldNode) ((EditableKeyRow) target).getParentRow();
                MapKeyParser.parseKey(be.getKeyField(), (String) value);
                ((EditableKeyRow) target).setKeyText((String) value);
                be.rebuildRows();
                be.onRowFieldChanged(((EditableKeyRow) target).getFieldDescriptor());
            } catch (Exception e) {
                CharlesContext.getInstance().error("An error occurred updating the key value: " + e.getMessage());
            }
        }
    }
}
