/*
 * Split pane whose divider position is read from, and written back to, a named integer in the user
 * interface configuration.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;

import javax.swing.JSplitPane;

public class MemoryJSplitPane extends JSplitPane {

	public MemoryJSplitPane(int orientation, String property, int defaultValue) {
		super(orientation);

		int loc = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getIntProperty(
			property, defaultValue);
		setDividerLocation(loc);

		// The listener is added after setDividerLocation, so restoring the saved position does not
		// write it straight back.
		addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new IntPropertyListener(property));
	}

}
