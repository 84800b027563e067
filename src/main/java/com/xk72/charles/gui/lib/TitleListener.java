/*
 * Forwards title property changes from a Titled source to a tab title updater and ignores every
 * other property.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TitleListener implements PropertyChangeListener {

	private TabTitleUpdater handler;

	TitleListener(TabTitleUpdater handler) {
		this.handler = handler;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("title")) {
			// The source must be Titled and the new value a String, or the casts throw.
			handler.updateTitle((Titled) evt.getSource(), (String) evt.getNewValue());
		}
	}

}
