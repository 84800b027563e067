/*
 * Binds a Set-Cookie's domain to its tree-table row, reading with getDomain and writing edits back
 * with setDomain.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Domain row.
 */
final class DomainProperty extends CookieProperty {
	DomainProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		return ownerCookie.getDomain();
	}

	public final void setPropertyValue(Object value) throws IllegalCookieValueException {
		// The edited value must be a String; setDomain may reject it with
		// IllegalCookieValueException.
		ownerCookie.setDomain((String) value);
	}
}
