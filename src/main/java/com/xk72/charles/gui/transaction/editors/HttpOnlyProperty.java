package com.xk72.charles.gui.transaction.editors;

final class HttpOnlyProperty extends JfKG {
	HttpOnlyProperty(CookieTreeTableModel treeTableModel, com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		super(cookie, propertyName);
	}

	public final Object wHZk() {
		return wHZk.rgYA();
	}

	public final void wHZk(Object value) {
		// The value must be a Boolean; anything else throws ClassCastException.
		wHZk.sZNF(((Boolean) value).booleanValue());
	}
}
