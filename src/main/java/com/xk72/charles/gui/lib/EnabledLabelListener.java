/*
 * Mirrors a watched property's boolean value onto the label's enabled state.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class EnabledLabelListener implements PropertyChangeListener {

	private EnableAwareJLabel label;

	EnabledLabelListener(EnableAwareJLabel label) {
		this.label = label;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
		// Unboxing needs the new value to be a non-null Boolean.
		label.setEnabled((Boolean) evt.getNewValue());
	}

}
