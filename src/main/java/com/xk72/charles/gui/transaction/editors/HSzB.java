package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Expires row: the date as the header gives it.
 */
final class HSzB extends JfKG {
	HSzB(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.getExpires();
	}

	public final void wHZk(Object value) throws IllegalCookieValueException {
		wHZk.setExpires((String) value);
	}
}
