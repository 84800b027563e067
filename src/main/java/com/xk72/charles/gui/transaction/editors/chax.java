package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Path row.
 */
final class chax extends JfKG {
	chax(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.getPath();
	}

	public final void wHZk(Object value) throws IllegalCookieValueException {
		wHZk.setPath((String) value);
	}
}
