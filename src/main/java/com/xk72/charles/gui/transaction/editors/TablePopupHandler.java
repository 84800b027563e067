/*
 * Shows a context menu on the cookie tree table for appending, inserting and deleting cookies
 * through CookieTreeTableModel. Clicking empty space offers only appending. Clicking a row acts on
 * the cookie that row belongs to, whether the row is the cookie itself or one of its properties.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.JTreeTable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

class TablePopupHandler extends MouseAdapter {
	final JTreeTable table;

	TablePopupHandler(JTreeTable table) {
		this.table = table;
	}

	/**
	 * The trigger is checked on both press and release because platforms differ on which event is
	 * the popup trigger.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger())
			showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		// The table's model is cast to the cookie model, so this handler assumes the table uses
		// that model.
		final CookieTreeTableModel tableModel = (CookieTreeTableModel) table.getTreeTableModel();

		// which row?
		int rowAtPoint = table.rowAtPoint(e.getPoint());
		JPopupMenu popupMenu = new JPopupMenu();
		if (rowAtPoint < 0) {
			// popup insert
			popupMenu.add(new AbstractAction("Insert New") {
				public void actionPerformed(ActionEvent e) {
					Object o = tableModel.addCookie();
					// Expanding the new cookie's path shows its property rows, ready for editing.
					table.getTree().expandPath(new TreePath(new Object[]{tableModel.getRoot(), o}));
				}
			});
		} else {
			final com.xk72.proxy.lib.cookies.SetCookie node;
			// Column -1 returns the owning cookie for property rows too, so the menu acts on that
			// cookie.
			if ((node = (com.xk72.proxy.lib.cookies.SetCookie) table.getValueAt(rowAtPoint, -1)) != null) {
				popupMenu.add(new AbstractAction("Insert After") {
					public void actionPerformed(ActionEvent e) {
						Object o = tableModel.insertAfter(node);
						table.getTree().expandPath(new TreePath(new Object[]{tableModel.getRoot(), o}));
					}
				});

				popupMenu.add(new AbstractAction("Insert Before") {
					public void actionPerformed(ActionEvent e) {
						Object o = tableModel.insertBefore(node);
						table.getTree().expandPath(new TreePath(new Object[]{tableModel.getRoot(), o}));
					}
				});

				popupMenu.add(new AbstractAction("Delete") {
					public void actionPerformed(ActionEvent e) {
						tableModel.removeCookie(node);
					}
				});
			}
		}
		popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
	}
}
