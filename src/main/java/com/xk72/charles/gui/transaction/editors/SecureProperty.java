/*
 * Binds a Set-Cookie's secure flag to its tree-table row as a Boolean rather than text.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Secure row: true or false.
 */
final class SecureProperty extends CookieProperty {
	SecureProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		// The boolean is boxed to Boolean, matching the value type described on CookieProperty.
		return ownerCookie.isSecure();
	}

	public final void setPropertyValue(Object value) throws IllegalCookieValueException {
		// Expects the cell editor to give a Boolean, which is unboxed before it is set on the
		// cookie.
		ownerCookie.setSecure(((Boolean) value).booleanValue());
	}
}
