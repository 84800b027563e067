/*
 * Backs the Set-Cookie editor's two-column tree table. The root's children are the cookies in the
 * shared list, and getChild builds seven property rows for each cookie on demand. getValueAt and
 * setValueAt read and write the cookie or property shown in the Name or Value column. The insert
 * and remove methods change the list and fire tree events so the view refreshes. Each successful
 * change sets the editor's modified flag, and that flag is what makes SetCookieEditor rewrite the
 * headers when edits are saved.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.proxy.lib.cookies.IllegalCookieValueException;

import java.util.List;

public class CookieTreeTableModel extends com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel {
	/**
	 * This is the same list object SetCookieEditor keeps, so changes made here are exactly what it
	 * serializes on save.
	 */
	private List<com.xk72.proxy.lib.cookies.SetCookie> cookies;
	private SetCookieEditor editor;

	@SuppressWarnings("unchecked")
	CookieTreeTableModel(SetCookieEditor editor, List cookies) {
		super(new Object());
		this.editor = editor;
		this.cookies = cookies;
	}

	public final int getColumnCount() {
		return 2;
	}

	public final String getColumnName(int column) {
		if (column == 0)
			return "Name";
		else
			return "Value";
	}

	/**
	 * Column 0 reports TreeTableModel, so SetCookieEditor's centered text field edits names there.
	 * The value column reports Object and so falls to the Object editor.
	 */
	public final Class<?> getColumnClass(int column) {
		if (column == 0)
			return com.xk72.charles.gui.lib.treetable.TreeTableModel.class;
		else
			return Object.class;
	}

	public final Object getValueAt(Object nodeObject, int column) {
		if (nodeObject instanceof com.xk72.proxy.lib.cookies.SetCookie) {
			switch (column) {
				// Column -1 is not displayed. The popup handler asks for it to find the cookie a
				// row belongs to, so cookie rows and their property rows both yield the owning
				// cookie.
				case -1: {
					return nodeObject;
				}
				case 0: {
					return ((com.xk72.proxy.lib.cookies.SetCookie) nodeObject).getName();
				}
				case 1: {
					return ((com.xk72.proxy.lib.cookies.SetCookie) nodeObject).getValue();
				}
			}
		} else if (nodeObject instanceof CookieProperty) {
			switch (column) {
				case -1: {
					return ((CookieProperty) nodeObject).ownerCookie;
				}
				case 0: {
					return ((CookieProperty) nodeObject).getPropertyName();
				}
				case 1: {
					return ((CookieProperty) nodeObject).getPropertyValue();
				}
			}
		}
		return null;
	}

	public int getChildCount(Object parent) {
		if (parent == root) {
			return cookies.size();
		} else if (parent instanceof com.xk72.proxy.lib.cookies.SetCookie) {
			// This count must match the seven index cases handled in getChild.
			return 7;
		} else if (parent instanceof CookieProperty) {
			return 0;
		}
		return 0;
	}

	public Object getChild(Object parent, int index) {
		if (parent == root) {
			return cookies.get(index);
		} else if (parent instanceof com.xk72.proxy.lib.cookies.SetCookie) {
			switch (index) {
				case 0:
					// A new property object is built on every call, wrapping the parent cookie and
					// a fixed display name.
					return new ExpiresProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Expires");
				case 1:
					return new MaxAgeProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Max Age");
				case 2:
					return new DomainProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Domain");
				case 3:
					return new PathProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Path");
				case 4:
					return new SecureProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Secure");
				case 5:
					return new HttpOnlyProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Http Only");
				case 6:
					return new CommentProperty(this, (com.xk72.proxy.lib.cookies.SetCookie) parent, "Comment");
			}
		}
		return null;
	}

	private static String emptyToNull(String str) {
		if (str == null || str.isEmpty())
			return null;
		return str;
	}

	private static String nullToEmpty(String str) {
		if (str == null)
			return "";
		return str;
	}

	/**
	 * Cookie rows are editable in both columns (name and value). Property rows are editable only
	 * in the value column, because their names are fixed.
	 */
	public final boolean isCellEditable(Object value, int column) {
		if (value instanceof com.xk72.proxy.lib.cookies.SetCookie)
			return true;
		else if (value instanceof CookieProperty && column == 1)
			return true;
		return false;
	}

	public final void setValueAt(Object val, Object nodeObject, int column) {
		try {
			if (nodeObject instanceof com.xk72.proxy.lib.cookies.SetCookie) {
				// Cookie names and values are always edited as text, so the editor value is cast
				// to String.
				String value = (String) val;
				if (column == 0) {
					((com.xk72.proxy.lib.cookies.SetCookie) nodeObject).setName(value);
				} else if (column == 1) {
					((com.xk72.proxy.lib.cookies.SetCookie) nodeObject).setValue(value);
				}
			} else if (nodeObject instanceof CookieProperty) {
				if (column == 1) {
					((CookieProperty) nodeObject).setPropertyValue(val);
				}
			}
			// This is reached only when no setter threw, so a rejected value leaves the modified
			// flag untouched.
			editor.modified = true;
		} catch (IllegalCookieValueException e) {
			CharlesContext.getInstance().error(String.format("Illegal Cookie Value '%s' - %s", e.getValue(), e.getReason()));
		}
	}

	public final Object addCookie() {
		return insertCookieAt(cookies.size());
	}

	/**
	 * Example: with three cookies, insertAfter on the second finds index 1. A cookie named
	 * new_cookie with an empty value is inserted at index 2, and an insert event is fired under
	 * the root at that index.
	 */
	private Object insertCookieAt(int index) {
		com.xk72.proxy.lib.cookies.SetCookie cookie = new com.xk72.proxy.lib.cookies.SetCookie("new_cookie", "", new com.xk72.charles.ssl.DistinguishedNames());
		cookies.add(index, cookie);
		fireTreeNodesInserted(this, new Object[] {root}, new int[]{index}, new Object[]{cookie});
		editor.modified = true;
		return cookie;
	}

	public final Object insertAfter(com.xk72.proxy.lib.cookies.SetCookie cookie) {
		// indexOf compares with equals, so the first matching cookie in the list is used.
		int index = cookies.indexOf(cookie);
		return insertCookieAt(index + 1);
	}

	public final Object insertBefore(com.xk72.proxy.lib.cookies.SetCookie cookie) {
		int index = cookies.indexOf(cookie);
		return insertCookieAt(index);
	}

	public final void removeCookie(com.xk72.proxy.lib.cookies.SetCookie cookie) {
		int index;
		// The remove event reports the index the cookie held before it was removed.
		if ((index = cookies.indexOf(cookie)) >= 0) {
			cookies.remove(index);
		}
		fireTreeNodesRemoved(this, new Object[]{root}, new int[]{index}, new Object[]{cookie});
		editor.modified = true;
	}
}
