/*
 * Chooses an editor for each cell of the Protobuf message tree table according to the protobuf
 * type of the field behind that cell. Enum fields get a combo of the enum's value names, bool
 * fields a true/false combo, and every other type a plain text field. Both combo cases reuse one
 * combo box whose model and editability are reset on each call. Editing calls go to whichever
 * delegate is active, and listener registration goes to both delegates so a listener hears
 * whichever one is in use. Column 0 edits a map entry's key and other columns edit the row's own
 * field.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.xk72.charles.gui.transaction.viewers.protobuf.EditableFieldRow;
import com.xk72.charles.gui.transaction.viewers.protobuf.MessageTreeRow;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public class ProtobufTableCellEditor implements TableCellEditor {
    /**
     * Boolean.toString values, so the combo shows "true" and "false".
     */
    private static final String[] BOOLEAN_VALUES = {Boolean.TRUE.toString(), Boolean.FALSE.toString()};

    private final DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField());
    private final DefaultCellEditor comboEditor = new ComboBoxEditor(this, new JComboBox<>());

    /**
     * Set for each edit in getTableCellEditorComponent and cleared on a successful stop or a
     * cancel. value keeps the last committed value so getCellEditorValue still answers after the
     * delegate is released.
     */
    private DefaultCellEditor activeEditor = null;
    private Object value = null;

    public ProtobufTableCellEditor() {
        ((JComponent) textEditor.getComponent()).setBorder(new LineBorder(Color.black));

        // Don't treat combo as a cell editor
        ((JComboBox) comboEditor.getComponent()).putClientProperty("JComponent.isCellEditor", Boolean.FALSE);
    }

    public boolean isCellEditable(final EventObject e) {
        if (e instanceof MouseEvent) {
            // Mouse-started edits need a double click; keyboard and programmatic starts are always
            // allowed.
            return ((MouseEvent) e).getClickCount() >= 2;
        } else {
            return true;
        }
    }

    public boolean shouldSelectCell(final EventObject event) {
        return true;
    }

    public Object getCellEditorValue() {
        if (activeEditor != null) {
            return activeEditor.getCellEditorValue();
        } else {
            return value;
        }
    }

    public Component getTableCellEditorComponent(final JTable table, final Object value,
                                                 final boolean isSelected, final int row, final int column) {
        final FieldDescriptor fieldDescriptor;
        // The row object is read from column 0 whichever column is being edited.
        MessageTreeRow ke = (MessageTreeRow) table.getValueAt(row, 0);
        if (column == 0) {
            // Key cells take their descriptor from the parent map node's key field rather than
            // from the row itself.
            fieldDescriptor = ((MapFieldNode) ke.getParentRow()).getKeyField();
        } else {
            fieldDescriptor = ((EditableFieldRow) ke).getFieldDescriptor();
        }
        if (fieldDescriptor == null) {
            // A top-level message row belongs to no field, so there is nothing to edit.
            return null;
        }

        final JComboBox<String> comboBox = (JComboBox<String>) comboEditor.getComponent();
        if (fieldDescriptor.getType() == FieldDescriptor.Type.ENUM) {
            final List<EnumValueDescriptor> enumValues = fieldDescriptor.getEnumType().getValues();
            final String[] enumNames = new String[enumValues.size()];
            for (int i = 0; i < enumNames.length; i++) {
                final EnumValueDescriptor en = enumValues.get(i);
                enumNames[i] = en.getName();
            }
            comboBox.setModel(new DefaultComboBoxModel<>(enumNames));
            // Proto3 files make the combo editable, so text outside the listed names can be typed;
            // files with other syntaxes limit the choice to the listed names.
            comboBox.setEditable(fieldDescriptor.getFile().getSyntax() == FileDescriptor.Syntax.PROTO3);

            activeEditor = comboEditor;
        } else if (fieldDescriptor.getType() == FieldDescriptor.Type.BOOL) {
            comboBox.setModel(new DefaultComboBoxModel<>(BOOLEAN_VALUES));
            // The combo is shared with enum cells, so it is closed to free text again here.
            comboBox.setEditable(false);

            activeEditor = comboEditor;
        } else {
            activeEditor = textEditor;
        }
        // Kept so getCellEditorValue can return the cell's value when no delegate is active.
        this.value = value;

        return activeEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    public boolean stopCellEditing() {
        if (activeEditor != null) {
            // Only a stop that the delegate accepts captures the value and releases the delegate;
            // on refusal it stays active and editing continues.
            final boolean res = activeEditor.stopCellEditing();
            if (res) {
                value = activeEditor.getCellEditorValue();
                activeEditor = null;
            }
            return res;
        }
        // Nothing is being edited, so there is nothing to refuse.
        return true;
    }

    public void cancelCellEditing() {
        if (activeEditor != null) {
            activeEditor.cancelCellEditing();
            activeEditor = null;
        }
    }

    /**
     * Registering with both delegates means stop and cancel notifications arrive from whichever
     * one is active.
     */
    public void addCellEditorListener(final CellEditorListener l) {
        textEditor.addCellEditorListener(l);
        comboEditor.addCellEditorListener(l);
    }

    public void removeCellEditorListener(final CellEditorListener l) {
        textEditor.removeCellEditorListener(l);
        comboEditor.removeCellEditorListener(l);
    }

    /**
     * The combo box editor of ProtobufTableCellEditor, for enum and bool cells.
     */
    static final class ComboBoxEditor extends DefaultCellEditor {
        final ProtobufTableCellEditor owner;

        ComboBoxEditor(ProtobufTableCellEditor owner, JComboBox<?> comboBox) {
            super(comboBox);
            this.owner = owner;
        }
    }
}
