/*
 * Presents a cookie's HttpOnly flag as a Boolean property row, reading and writing it directly on
 * the owning cookie.
 */
package com.xk72.charles.gui.transaction.editors;

final class HttpOnlyProperty extends CookieProperty {
	HttpOnlyProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object getPropertyValue() {
		return ownerCookie.isHttpOnly();
	}

	public final void setPropertyValue(Object value) {
		ownerCookie.setHttpOnly(((Boolean) value).booleanValue());
	}
}
