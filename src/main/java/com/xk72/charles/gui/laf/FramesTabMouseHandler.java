/*
 * Passes mouse events on the tab area to the tab UI. Entering and moving update the rollover tab,
 * and pressing records the pressed tab. Releasing over a tab closes it, either through the UI's
 * close listener or, when none is set, by removing the tab from the pane.
 */
package com.xk72.charles.gui.laf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FramesTabMouseHandler extends MouseAdapter {

	private FramesTabbedPaneUI tabUi;

	FramesTabMouseHandler(final FramesTabbedPaneUI tabUi) {
		this.tabUi = tabUi;
	}

	public final void mouseEntered(final MouseEvent mouseEvent) {
		this.tabUi.updateRollover(mouseEvent.getX(), mouseEvent.getY());
	}

	public final void mousePressed(final MouseEvent mouseEvent) {
		this.tabUi.setPressedAt(mouseEvent.getX(), mouseEvent.getY());
	}

	public final void mouseReleased(final MouseEvent mouseEvent) {
		// The pressed state is cleared on every release, including releases outside any tab.
		this.tabUi.setPressedTab(-1);
		final int at;
		if ((at = this.tabUi.tabAt(mouseEvent.getX(), mouseEvent.getY())) != -1) {
			if (this.tabUi.tabCloseListener != null) {
				// When a listener is set it decides how to close the tab, and the tab is not
				// removed here.
				this.tabUi.tabCloseListener.onTabClose(at);
				return;
			}
			this.tabUi.getTabPane().remove(at);
		}
	}

	public final void mouseMoved(final MouseEvent mouseEvent) {
		this.tabUi.updateRollover(mouseEvent.getX(), mouseEvent.getY());
	}
}
