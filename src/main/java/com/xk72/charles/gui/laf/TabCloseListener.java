/*
 * Callback that takes over closing a tab, given that tab's index.
 */
package com.xk72.charles.gui.laf;

public interface TabCloseListener {
	void onTabClose(int tabIndex);
}
