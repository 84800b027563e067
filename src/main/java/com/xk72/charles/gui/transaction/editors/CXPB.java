package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Max Age row, in seconds.
 */
final class CXPB extends JfKG {
	CXPB(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.getMaxAge() != null ? wHZk.getMaxAge().toString() : null;
	}

	public final void wHZk(Object value) throws IllegalCookieValueException {
		wHZk.setMaxAge((String) value);
	}
}
