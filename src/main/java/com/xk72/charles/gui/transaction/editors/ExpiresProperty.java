/*
 * Binds a Set-Cookie's expiry to its tree-table row, passing the date as a string in both
 * directions without parsing it here.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Expires row: the date as the header gives it.
 */
final class ExpiresProperty extends CookieProperty {
	ExpiresProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		return ownerCookie.getExpires();
	}

	public final void setPropertyValue(Object value) throws IllegalCookieValueException {
		// Any date checking is left to setExpires, which may throw IllegalCookieValueException.
		ownerCookie.setExpires((String) value);
	}
}
