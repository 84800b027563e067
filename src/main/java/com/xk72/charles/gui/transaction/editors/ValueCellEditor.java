/*
 * Cell editor for the value column that chooses, for each edit, between a text field and a
 * true/false combo box, depending on whether the cell's value is a Boolean. It forwards every
 * editing call to whichever editor is active and remembers the last committed value once editing
 * stops.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public final class ValueCellEditor implements TableCellEditor {
	private final DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField());
	private final DefaultCellEditor booleanEditor = new DefaultCellEditor(new JComboBox(new Boolean[]{Boolean.TRUE, Boolean.FALSE}));
	private DefaultCellEditor activeEditor = null;
	/**
	 * Holds the value from the last edit start or successful stop, and is returned when no
	 * delegate is active.
	 */
	private Object value = null;

	public ValueCellEditor() {
		((JComponent) textEditor.getComponent()).setBorder(new LineBorder(Color.black));
	}

	public final boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent) {
			// Mouse edits need a double click. Keyboard and programmatic starts begin at once.
			if (((MouseEvent) anEvent).getClickCount() >= 2)
				return true;
			return false;
		}
		return true;
	}

	public final boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	public final Object getCellEditorValue() {
		if (activeEditor != null)
			return activeEditor.getCellEditorValue();
		return value;
	}

	public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// For example, an HttpOnly row supplies a Boolean and gets the combo box, whose Boolean
		// result HttpOnlyProperty casts back.
		if (value instanceof Boolean) {
			activeEditor = booleanEditor;
		} else {
			activeEditor = textEditor;
		}
		this.value = value;
		return activeEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public final boolean stopCellEditing() {
		if (activeEditor != null) {
			boolean result;
			// If the delegate refuses to stop, it stays active and editing continues.
			if ((result = activeEditor.stopCellEditing())) {
				value = activeEditor.getCellEditorValue();
				activeEditor = null;
			}
			return result;
		}
		return true;
	}

	public final void cancelCellEditing() {
		if (activeEditor != null) {
			activeEditor.cancelCellEditing();
			activeEditor = null;
		}
	}

	public final void addCellEditorListener(CellEditorListener l) {
		// Listeners are added to both delegates so that whichever one is active notifies the
		// table.
		textEditor.addCellEditorListener(l);
		booleanEditor.addCellEditorListener(l);
	}

	public final void removeCellEditorListener(CellEditorListener l) {
		textEditor.removeCellEditorListener(l);
		booleanEditor.removeCellEditorListener(l);
	}
}
