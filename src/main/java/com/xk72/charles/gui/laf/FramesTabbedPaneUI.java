package com.xk72.charles.gui.laf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * One row of equal-width tabs, each with a close button at its left; a click on the button closes
 * the tab. Only TOP and BOTTOM placements are supported.
 */
public class FramesTabbedPaneUI extends BasicTabbedPaneUI {

	/**
	 * Each close button is 12 pixels square and starts 6 pixels in from its tab's left edge.
	 */
	private static final int CLOSE_SIZE = 12;
	private static final int CLOSE_GAP = 6;

	/**
	 * Called instead of removing the tab, once set.
	 */
	TabCloseListener tabCloseListener;

	/**
	 * The tab whose close button is pressed, or -1.
	 */
	private int pressedTab = -1;

	/**
	 * The close button of each tab, placed after layout.
	 */
	private Rectangle[] closeRects = new Rectangle[0];

	/**
	 * These are made in installListeners and taken off the pane in uninstallListeners.
	 */
	private FramesTabMouseHandler mouseHandler;
	private FramesTabContainerListener containerListener;

	public void setTabCloseListener(TabCloseListener tabCloseListener) {
		this.tabCloseListener = tabCloseListener;
	}

	// Public access for FramesTabLayout and FramesTabMouseHandler, which are not subclasses.

	public JTabbedPane getTabPane() {
		return tabPane;
	}

	public Rectangle[] getRects() {
		return rects;
	}

	public int getMaxTabHeight() {
		return maxTabHeight;
	}

	public void setMaxTabHeight(int maxTabHeight) {
		this.maxTabHeight = maxTabHeight;
	}

	@Override
	public Insets getTabAreaInsets(int tabPlacement) {
		return super.getTabAreaInsets(tabPlacement);
	}

	@Override
	public int calculateMaxTabHeight(int tabPlacement) {
		return super.calculateMaxTabHeight(tabPlacement);
	}

	@Override
	protected LayoutManager createLayoutManager() {
		return new FramesTabLayout(this);
	}

	@Override
	protected void installListeners() {
		// The base listeners go in first; uninstallListeners removes these before the base ones,
		// in reverse order.
		super.installListeners();
		mouseHandler = new FramesTabMouseHandler(this);
		containerListener = new FramesTabContainerListener(this);
		tabPane.addMouseListener(mouseHandler);
		tabPane.addMouseMotionListener(mouseHandler);
		tabPane.addContainerListener(containerListener);
	}

	@Override
	protected void uninstallListeners() {
		tabPane.removeMouseListener(mouseHandler);
		tabPane.removeMouseMotionListener(mouseHandler);
		tabPane.removeContainerListener(containerListener);
		super.uninstallListeners();
	}

	void setRolloverTabIndex(int index) {
		setRolloverTab(index);
	}

	void setPressedTab(int index) {
		if (pressedTab != index) {
			pressedTab = index;
			// Repaints only when the pressed tab actually changes.
			tabPane.repaint();
		}
	}

	void updateRollover(int x, int y) {
		// Gives -1 when the point is on no tab.
		setRolloverTabIndex(tabForCoordinate(tabPane, x, y));
	}

	void setPressedAt(int x, int y) {
		setPressedTab(tabAt(x, y));
	}

	/**
	 * The tab whose close button is at the point, or -1.
	 */
	int tabAt(int x, int y) {
		// Bounded by both lengths, since closeRects is rebuilt only at layout and may not match
		// the tab count in between.
		for (int i = 0; i < closeRects.length && i < tabPane.getTabCount(); i++) {
			if (closeRects[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * All tabs are in one run.
	 */
	static void updateLayoutState(FramesTabbedPaneUI ui) {
		int tabCount = ui.tabPane.getTabCount();
		// Sets the base UI's run fields for a single run starting at tab 0. The rects of every tab
		// must already be laid out.
		ui.runCount = 1;
		ui.tabRuns[0] = 0;
		ui.selectedRun = 0;
		ui.maxTabWidth = 0;
		for (int i = 0; i < tabCount; i++) {
			ui.maxTabWidth = Math.max(ui.maxTabWidth, ui.rects[i].width);
		}
	}

	/**
	 * Places each tab's close button at its left, centred in height.
	 */
	static void updateCloseState(FramesTabbedPaneUI ui) {
		int tabCount = ui.tabPane.getTabCount();
		// Rebuilt on each layout, with one rectangle per tab.
		ui.closeRects = new Rectangle[tabCount];
		for (int i = 0; i < tabCount; i++) {
			Rectangle tab = ui.rects[i];
			// For example, a tab at y 0 that is 24 high gets its button at y 6, ending at y 18.
			ui.closeRects[i] = new Rectangle(tab.x + CLOSE_GAP, tab.y + (tab.height - CLOSE_SIZE) / 2, CLOSE_SIZE, CLOSE_SIZE);
		}
	}

	@Override
	protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
		super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
		// A tab added since the last layout has no close button yet.
		if (tabIndex >= closeRects.length) {
			return;
		}
		// The cross shows on the tab under the mouse and on the selected tab.
		if (tabIndex != getRolloverTab() && tabIndex != tabPane.getSelectedIndex() && tabIndex != pressedTab) {
			return;
		}
		Rectangle r = closeRects[tabIndex];
		// Drawn on a copy, so the antialiasing and colour don't carry over to later painting; the
		// copy is disposed below.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (tabIndex == pressedTab) {
			// A pressed button gets a dark disc behind its cross, at alpha 60 of 255.
			g2.setColor(new Color(0, 0, 0, 60));
			g2.fillOval(r.x, r.y, r.width, r.height);
		}
		g2.setColor(tabPane.getForegroundAt(tabIndex));
		// The cross is inset 3 pixels; in a 12-pixel button it runs from 3 to 8 on each axis.
		g2.drawLine(r.x + 3, r.y + 3, r.x + r.width - 4, r.y + r.height - 4);
		g2.drawLine(r.x + r.width - 4, r.y + 3, r.x + 3, r.y + r.height - 4);
		g2.dispose();
	}
}
