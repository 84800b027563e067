package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Secure row: true or false.
 */
final class uvOQ extends JfKG {
	uvOQ(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.isSecure();
	}

	public final void wHZk(Object value) throws IllegalCookieValueException {
		wHZk.setSecure(((Boolean) value).booleanValue());
	}
}
