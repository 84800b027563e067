/*
 * Binds a Set-Cookie's comment to its tree-table row, reading it with getComment and writing edits
 * back with setComment.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * The Comment row.
 */
final class CommentProperty extends CookieProperty {
	CommentProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		return ownerCookie.getComment();
	}

	public final void setPropertyValue(Object value) throws IllegalCookieValueException {
		// The cell editor's value is cast to String, and the cookie may refuse it with
		// IllegalCookieValueException.
		ownerCookie.setComment((String) value);
	}
}
