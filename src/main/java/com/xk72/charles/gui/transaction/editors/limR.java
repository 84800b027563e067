package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Comment row.
 */
final class limR extends JfKG {
	limR(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.getComment();
	}

	public final void wHZk(Object value) throws IllegalCookieValueException {
		wHZk.setComment((String) value);
	}
}
