/*
 * Binds a Set-Cookie's path to its tree-table row, reading with getPath and writing edits back
 * with setPath.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Path row.
 */
final class PathProperty extends CookieProperty {
	PathProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		return ownerCookie.getPath();
	}

	public final void setPropertyValue(Object value) throws IllegalCookieValueException {
		// The edited value must be a String; setPath may reject it with
		// IllegalCookieValueException.
		ownerCookie.setPath((String) value);
	}
}
