package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Domain row.
 */
final class Koik extends JfKG {
	Koik(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.getDomain();
	}

	public final void wHZk(Object value) throws IllegalCookieValueException {
		wHZk.setDomain((String) value);
	}
}
