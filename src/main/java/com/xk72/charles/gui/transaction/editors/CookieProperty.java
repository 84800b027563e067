package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * A row under a cookie in the Set-Cookie editor: one attribute of the cookie, named, with its value.
 * Rows are made again each time the tree asks for them, so two rows of the same cookie and name
 * are equal.
 */
abstract class CookieProperty {
	final com.xk72.proxy.lib.cookies.SetCookie ownerCookie;
	private final String name;

	CookieProperty(com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		this.ownerCookie = cookie;
		this.name = propertyName;
	}

	/**
	 * The attribute's name, as the row shows it.
	 */
	final String getPropertyName() {
		return name;
	}

	/**
	 * The attribute's value: a String, a Boolean for a flag, or null when the cookie has none.
	 */
	public abstract Object getPropertyValue();

	/**
	 * Sets the attribute from the value the cell editor gives.
	 */
	public abstract void setPropertyValue(Object value) throws IllegalCookieValueException;

	@Override
	public boolean equals(Object o) {
		// Compares the cookie by identity, so two cookies with equal contents keep separate rows.
		return o instanceof CookieProperty && ((CookieProperty) o).ownerCookie == ownerCookie && ((CookieProperty) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		// Matches equals: the identity hash of the cookie combined with the name's hash.
		return System.identityHashCode(ownerCookie) * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
