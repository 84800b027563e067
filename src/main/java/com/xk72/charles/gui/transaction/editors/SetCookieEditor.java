/*
 * Makes the Set-Cookie viewer editable. The cookie model shares its list with this editor,
 * successful cell edits set the modified flag, and saveEdits turns the list back into Set-Cookie
 * headers. createViewer must run first to record the transaction and part and to clear the flag.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public final class SetCookieEditor extends com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer {
	private Transaction transaction;
	private int index;

	/**
	 * Set by CookieTreeTableModel on each successful edit, insert or remove, and cleared in
	 * createViewer.
	 */
	boolean modified;
	private List<com.xk72.proxy.lib.cookies.SetCookie> cookies;

	public final com.xk72.charles.gui.transaction.viewers.lib.ViewContent createViewer(Transaction t, int index) {
		this.transaction = t;
		this.index = index;
		modified = false;
		return super.createViewer(t, index);
	}

	protected final com.xk72.charles.gui.lib.treetable.TreeTableModel createCookieModel(List<com.xk72.proxy.lib.cookies.SetCookie> cookies) {
		// The list is kept so that saveEdits serializes the same list the model edits.
		this.cookies = cookies;
		return new CookieTreeTableModel(this, cookies);
	}

	protected final void customizeTreeTable(JTreeTable table) {
		JTextField textField = new JTextField();
		textField.setBorder(new LineBorder(Color.black));
		textField.setHorizontalAlignment(SwingConstants.CENTER);
		textField.setOpaque(true);
		table.setDefaultEditor(com.xk72.charles.gui.lib.treetable.TreeTableModel.class, new DefaultCellEditor(textField));
		// Names use the centered text field. The value column uses ValueCellEditor, which switches
		// between a text field and a true/false choice.
		table.setDefaultEditor(Object.class, new ValueCellEditor());

		// add popup handler
		table.addMouseListener(new TablePopupHandler(table));

		TableUtils.enableEditStopOnFocusLost(table);
		TableUtils.styleTable(table);
	}

	public final boolean saveEdits(boolean save) {
		boolean b = super.saveEdits(save);
		if (!b)
			return false;

		// Any cell still being edited is committed first, so its value reaches the model and the
		// modified flag before either is checked.
		TableUtils.stopAllCellEditing(this.lastTreeTable);

		if (transaction != null && modified) {
			Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, index);
			if (fields != null) {
				if (!(fields instanceof HttpFields)) {
					throw new IllegalStateException("SetCookieEditor only supports HttpFields");
				}
				// All existing Set-Cookie headers are dropped, then one header per cookie is added
				// in list order, so an emptied list leaves no Set-Cookie header.
				fields.removeField("Set-Cookie");
				for (com.xk72.proxy.lib.cookies.SetCookie cookie : cookies) {
					fields.addField("Set-Cookie", com.xk72.proxy.lib.cookies.SetCookie.toHeader(cookie));
				}
			}
		}

		return true;
	}
}
