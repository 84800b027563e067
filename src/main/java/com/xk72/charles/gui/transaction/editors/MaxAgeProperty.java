/*
 * Binds a Set-Cookie's max age to its tree-table row as text, so the row edits it like the other
 * string attributes.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Max Age row, in seconds.
 */
final class MaxAgeProperty extends CookieProperty {
	MaxAgeProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		// No max age yields null and an empty cell; otherwise the value becomes text, so 3600
		// shows as "3600".
		return ownerCookie.getMaxAge() != null ? ownerCookie.getMaxAge().toString() : null;
	}

	public final void setPropertyValue(Object value) throws IllegalCookieValueException {
		// The text is handed to setMaxAge unparsed, and setMaxAge may throw
		// IllegalCookieValueException.
		ownerCookie.setMaxAge((String) value);
	}
}
