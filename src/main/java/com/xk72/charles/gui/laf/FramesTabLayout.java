/*
 * Lays out frame tabs as one row across the pane's width, placed at the top or bottom only.
 * calculateTabRects writes each tab's bounds into the UI's shared rect array in place, giving
 * every tab an equal share of the width and the UI's maximum tab height. It then has the UI
 * refresh its layout and close state, so those always see the rects just computed.
 */
package com.xk72.charles.gui.laf;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public final class FramesTabLayout extends BasicTabbedPaneUI.TabbedPaneLayout {

	private FramesTabbedPaneUI tabUi;

	public FramesTabLayout(final FramesTabbedPaneUI tabUi) {
		// The superclass is an inner class of BasicTabbedPaneUI, so it has to be constructed
		// against the tabUi instance that owns it.
		tabUi.super();
		this.tabUi = tabUi;
	}

	protected final void calculateTabRects(final int tabPlacement, final int tabCount) {
		// With no tabs there is nothing to place, and returning here also avoids dividing by zero
		// below.
		if (tabCount == 0) {
			return;
		}
		final Dimension size = this.tabUi.getTabPane().getSize();
		final Insets insets = this.tabUi.getTabPane().getInsets();
		final Insets areaInsets = this.tabUi.getTabAreaInsets(tabPlacement);
		if (tabPlacement != SwingConstants.TOP && tabPlacement != SwingConstants.BOTTOM) {
			throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);
		}
		// tabs share the full width equally, the last one takes what is left
		final int tabWidth = size.width / tabCount;
		this.tabUi.setMaxTabHeight(this.tabUi.calculateMaxTabHeight(tabPlacement));
		int x = insets.left + areaInsets.left;
		final int y = insets.top + areaInsets.top;
		for (int i = 0; i < tabCount; ++i) {
			final Rectangle rectangle;
			(rectangle = this.tabUi.getRects()[i]).x = x;
			rectangle.y = y;
			// The last tab takes the remainder so integer division leaves no gap; for example
			// width 500 with 3 tabs and zero insets gives widths 166, 166 and 500 - 332 = 168.
			rectangle.width = ((i < tabCount - 1) ? tabWidth : (size.width - x));
			rectangle.height = this.tabUi.getMaxTabHeight();
			x += tabWidth;
		}
		// Both run after every rect is set, since they read the finished rect array.
		FramesTabbedPaneUI.updateLayoutState(this.tabUi);
		FramesTabbedPaneUI.updateCloseState(this.tabUi);
	}
}
