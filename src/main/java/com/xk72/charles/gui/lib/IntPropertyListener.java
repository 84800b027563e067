/*
 * Stores each changed numeric property value as an int in the user interface configuration under
 * the given key.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class IntPropertyListener implements PropertyChangeListener {

	private String key;

	IntPropertyListener(String key) {
		this.key = key;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
		// Any Number is accepted; intValue drops fractions and can wrap large long values.
		CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setIntProperty(key,
			((Number) evt.getNewValue()).intValue());
	}

}
