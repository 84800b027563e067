/*
 * Resets the tab UI's rollover and pressed tab indexes to -1 whenever a component is added to or
 * removed from the pane, so an index recorded before the tabs shifted is not applied to a
 * different tab.
 */
package com.xk72.charles.gui.laf;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

final class FramesTabContainerListener implements ContainerListener {

	private FramesTabbedPaneUI tabUi;

	FramesTabContainerListener(final FramesTabbedPaneUI tabUi) {
		this.tabUi = tabUi;
	}

	public final void componentAdded(final ContainerEvent containerEvent) {
		this.tabUi.setRolloverTabIndex(-1);
		this.tabUi.setPressedTab(-1);
	}

	public final void componentRemoved(final ContainerEvent containerEvent) {
		this.tabUi.setRolloverTabIndex(-1);
		this.tabUi.setPressedTab(-1);
	}
}
