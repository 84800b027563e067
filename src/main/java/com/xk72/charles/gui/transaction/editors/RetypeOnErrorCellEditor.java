package com.xk72.charles.gui.transaction.editors;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A text cell editor that keeps editing when the model refuses the value with an EditorException:
 * it beeps and selects the text so that it can be typed again.
 */
class RetypeOnErrorCellEditor extends DefaultCellEditor {
	final JTextField editorField;

	RetypeOnErrorCellEditor() {
		super(new JTextField());
		editorField = (JTextField) getComponent();
	}

	@Override
	public boolean stopCellEditing() {
		try {
			return super.stopCellEditing();
		} catch (EditorException e) {
			// Selecting later lets the current event finish; returning false keeps the editor open
			// with the refused text.
			SwingUtilities.invokeLater(new SelectAllRunnable(this));
			return false;
		}
	}
}
