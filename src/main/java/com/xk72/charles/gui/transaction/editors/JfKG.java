package com.xk72.charles.gui.transaction.editors;

import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

/**
 * A row under a cookie in the Set-Cookie editor: one attribute of the cookie, named, with its value.
 * Rows are made again each time the tree asks for them, so two rows of the same cookie and name
 * are equal.
 */
abstract class JfKG {
	final com.xk72.proxy.lib.cookies.SetCookie wHZk;
	private final String name;

	JfKG(com.xk72.proxy.lib.cookies.SetCookie cookie, String propertyName) {
		this.wHZk = cookie;
		this.name = propertyName;
	}

	/**
	 * The attribute's name, as the row shows it.
	 */
	final String sZNF() {
		return name;
	}

	/**
	 * The attribute's value: a String, a Boolean for a flag, or null when the cookie has none.
	 */
	public abstract Object wHZk();

	/**
	 * Sets the attribute from the value the cell editor gives.
	 */
	public abstract void wHZk(Object value) throws IllegalCookieValueException;

	@Override
	public boolean equals(Object o) {
		return o instanceof JfKG && ((JfKG) o).wHZk == wHZk && ((JfKG) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(wHZk) * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
