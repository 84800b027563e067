/*
 * Paints a tabbed pane as a scope bar: a gradient strip with no content border, where the selected
 * and hovered tabs get rounded highlights. Text colors follow whether the frame is active and
 * whether CertificateInfo.isComponentDark reports the pane as dark. installDefaults sets the
 * insets and the palette that paintTab reads. paintTabArea fills the strip and then calls paintTab
 * for each tab inside the clip, and setRolloverTab repaints the strip when the hovered tab
 * changes. Setting the client property ScopeBar.tabStyle to "attached" makes the selected tab's
 * highlight extend into the content and take the content's color.
 */
package com.xk72.charles.gui.laf;

import com.xk72.charles.gui.utils.CertificateInfo;
import com.xk72.charles.gui.utils.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ScopeBarTabbedPaneUI extends BasicTabbedPaneUI {

	/**
	 * These colors are all assigned in installDefaults and stay null until it runs, so painting
	 * relies on Swing having installed the UI first.
	 */
	private Color darkTextColor;
	private Color translucentWhite;
	private Color whiteTextColor;
	private Color blackTextColor;
	private Color whiteHighlight;
	private Color darkSelectedText;
	private Color disabledTextColor;
	private Color disabledOpaqueText;
	private Color inactiveTextLight;
	private Color selectedTextLight;
	private Color tabBackground;
	private Color tabBackgroundDark;
	private Color hoverTabColor;
	private Color hoverTabColorDark;
	private Color tabBackgroundDefault;
	private Color tabAreaColor;
	private Color tabAreaLight;
	private Color tabAreaDark;
	private Color tabAreaDarkEnd;

	/**
	 * Each call returns a new instance, so per-pane state such as the rollover tab is never shared
	 * between panes.
	 */
	public static ComponentUI createUI(final JComponent tabbedPane) {
		return new ScopeBarTabbedPaneUI();
	}

	/**
	 * Demo that shows a bottom-placed, attached-style pane with a pink opaque background, with
	 * tabs whose content is white, red and non-opaque.
	 */
	public static void main(final String[] args) {
		final JFrame frame = new JFrame("Scope Bar Tabbed Pane UI");
		final JTabbedPane pane = new JTabbedPane(JTabbedPane.BOTTOM);
		pane.putClientProperty("ScopeBar.tabStyle", "attached");
		pane.setBackground(Color.pink);
		pane.setOpaque(true);
		pane.setUI((TabbedPaneUI) createUI(pane));
		final JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		pane.add("Long Label", panel);
		final JPanel panel2 = new JPanel();
		panel2.setBackground(Color.red);
		pane.add("P2", panel2);
		final JPanel panel3 = new JPanel();
		panel3.setOpaque(false);
		pane.add("P3", panel3);
		frame.getContentPane().add(pane, "Center");
		frame.setBounds(0, 0, 500, 500);
		frame.setVisible(true);
	}

	/**
	 * Left empty so no border is drawn around the content, which matches the zero
	 * contentBorderInsets set in installDefaults.
	 */
	protected void paintContentBorder(final Graphics graphics, final int tabPlacement, final int selectedIndex) {
	}

	protected void paintTabArea(final Graphics graphics, final int tabPlacement, final int selectedIndex) {
		if (this.tabPane.isOpaque()) {
			final int width = this.tabPane.getWidth();
			final int height = this.tabPane.getHeight();
			final Insets insets = this.tabPane.getInsets();
			final int areaX;
			final int areaY;
			final int areaWidth;
			final int areaHeight;
			// In every placement the gradient uses the Start color at the strip edge facing the
			// content and the End color at the outer edge, for example top to bottom End to Start
			// when tabs are on top.
			switch (tabPlacement) {
			case LEFT: {
				areaX = insets.left;
				areaY = insets.top;
				areaWidth = this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
				areaHeight = height;
				((Graphics2D) graphics).setPaint(new GradientPaint(areaX, areaY, this.getTabBackgroundEnd(),
						areaX + areaWidth, areaY, this.getTabBackgroundStart()));
				break;
			}
			case BOTTOM: {
				areaX = insets.left;
				areaWidth = width;
				areaHeight = this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
				areaY = height - insets.bottom - areaHeight;
				((Graphics2D) graphics).setPaint(new GradientPaint(areaX, areaY, this.getTabBackgroundStart(),
						areaX, areaY + areaHeight, this.getTabBackgroundEnd()));
				break;
			}
			case RIGHT: {
				areaY = insets.top;
				areaWidth = this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
				areaX = width - insets.right - areaWidth;
				areaHeight = height;
				((Graphics2D) graphics).setPaint(new GradientPaint(areaX, areaY, this.getTabBackgroundStart(),
						areaX + areaWidth, areaY, this.getTabBackgroundEnd()));
				break;
			}
			default: {
				areaX = insets.left;
				areaY = insets.top;
				areaWidth = width;
				areaHeight = this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
				((Graphics2D) graphics).setPaint(new GradientPaint(areaX, areaY, this.getTabBackgroundEnd(),
						areaX, areaY + areaHeight, this.getTabBackgroundStart()));
				break;
			}
			}
			// only fill the part of the tab area that lies inside the clip
			final Rectangle clipBounds = graphics.getClipBounds();
			final int fillX = Math.max(clipBounds.x, areaX);
			final int fillY = Math.max(clipBounds.y, areaY);
			graphics.fillRect(fillX, fillY, Math.min(clipBounds.x + clipBounds.width, areaX + areaWidth) - fillX,
					Math.min(clipBounds.y + clipBounds.height, areaY + areaHeight) - fillY);
		}
		final int tabCount = this.tabPane.getTabCount();
		final Rectangle iconRect = new Rectangle();
		final Rectangle textRect = new Rectangle();
		final Rectangle clipBounds2 = graphics.getClipBounds();
		// Runs are painted from last to first, and each run ends one tab before the next run
		// starts. With tabRuns {0, 3}, 2 runs and 5 tabs, run 1 covers tabs 3 to 4 because the
		// next start wraps to 0, and run 0 covers tabs 0 to 2.
		for (int i = this.runCount - 1; i >= 0; --i) {
			final int start = this.tabRuns[i];
			final int next = this.tabRuns[(i == this.runCount - 1) ? 0 : (i + 1)];
			final int end = (next != 0) ? (next - 1) : (tabCount - 1);
			for (int j = start; j <= end; ++j) {
				if (this.rects[j].intersects(clipBounds2)) {
					this.paintTab(graphics, tabPlacement, this.rects, j, iconRect, textRect);
				}
			}
		}
	}

	protected void paintTab(final Graphics graphics, final int tabPlacement, final Rectangle[] rects, final int tabIndex, final Rectangle iconRect, final Rectangle textRect) {
		final Rectangle tabRect = rects[tabIndex];
		final int selectedIndex = this.tabPane.getSelectedIndex();
		final boolean selected = selectedIndex == tabIndex;
		final String title = this.tabPane.getTitleAt(tabIndex);
		Font font;
		// A font whose family starts with ".System" is swapped for the ".System.<size>.Medium"
		// name at the same size, and the swapped font is used both to measure and to draw.
		if ((font = this.tabPane.getFont()).getFamily().startsWith(".System")) {
			font = new Font(".System." + font.getSize() + ".Medium", Font.PLAIN, font.getSize());
		}
		final FontMetrics fontMetrics = graphics.getFontMetrics(font);
		this.layoutLabel(tabPlacement, fontMetrics, tabIndex, title, this.getIconForTab(tabIndex), tabRect, iconRect, textRect, selected);
		// Tabs that have a custom tab component get no painting here, and that component renders
		// itself.
		if (this.tabPane.getTabComponentAt(tabIndex) == null) {
			((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			UIUtils.applyDesktopHints((Graphics2D) graphics);
			final boolean rollover = this.getRolloverTab() == tabIndex;
			// in the "attached" style the selected tab is joined to its content when the content has its own background
			boolean attached;
			if (!"attached".equals(this.tabPane.getClientProperty("ScopeBar.tabStyle"))) {
				attached = false;
			} else {
				final Component selectedComponent = this.tabPane.getSelectedComponent();
				// With no selected component, or one with a null background, the tab counts as
				// attached. On a non-opaque pane it is attached when an opaque component is found
				// under the content's centre. On an opaque pane it is attached only when the
				// content color differs from the pane's.
				if (selectedComponent != null && selectedComponent.getBackground() != null) {
					final Color background = selectedComponent.getBackground();
					if (!this.tabPane.isOpaque()) {
						attached = !isBackgroundVisible(selectedComponent);
					} else if (background.equals(this.tabPane.getBackground())) {
						attached = false;
					} else {
						attached = true;
					}
				} else {
					attached = true;
				}
			}
			if (selected) {
				// A selected tab uses the content's own color when attached. Otherwise it uses the
				// hover color, darker on a dark pane, or the default tab background when the frame
				// is inactive.
				if (!attached || this.tabPane.getComponentAt(tabIndex) == null) {
					graphics.setColor(UIUtils.isFrameActive(this.tabPane) ? (CertificateInfo.isComponentDark(this.tabPane) ? this.hoverTabColorDark
							: this.hoverTabColor) : this.tabBackgroundDefault);
				} else {
					graphics.setColor(this.tabPane.getComponentAt(tabIndex).getBackground());
				}
			} else if (rollover) {
				graphics.setColor(CertificateInfo.isComponentDark(this.tabPane) ? this.tabBackgroundDark : this.tabBackground);
			}
			if (selected || rollover) {
				((Graphics2D) graphics).fillRoundRect(tabRect.x, tabRect.y, tabRect.width - 2, tabRect.height, 8, 8);
				if (attached) {
					final int height = this.tabPane.getHeight();
					final Insets insets = this.tabPane.getInsets();
					final Rectangle joinRect;
					// The join rectangle overlaps the rounded tab by 8 pixels and reaches toward
					// the content side of the strip, covering the tab's corners there so the
					// highlight appears to flow into the content.
					switch (tabPlacement) {
					case LEFT: {
						joinRect = new Rectangle(insets.left, tabRect.y, tabRect.x + 8, tabRect.height);
						break;
					}
					case BOTTOM: {
						final int areaTop = height - insets.bottom - this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
						joinRect = new Rectangle(tabRect.x, areaTop, tabRect.width - 2, tabRect.y + 8 - areaTop);
						break;
					}
					case RIGHT: {
						final int joinX = tabRect.x + tabRect.width - 8;
						joinRect = new Rectangle(joinX, tabRect.y, this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth)
								- insets.right - joinX, tabRect.height);
						break;
					}
					default: {
						final int joinY = tabRect.y + tabRect.height - 8;
						joinRect = new Rectangle(tabRect.x, joinY, tabRect.width - 2,
								this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight) - insets.bottom - joinY);
						break;
					}
					}
					// With a selection the join's first row is left unpainted, while with no
					// selection the whole rectangle is filled.
					if (selectedIndex != -1) {
						graphics.fillRect(joinRect.x, joinRect.y + 1, joinRect.width, joinRect.height - 1);
					} else {
						graphics.fillRect(joinRect.x, joinRect.y, joinRect.width, joinRect.height);
					}
					// For a selected tab on the bottom, a 1-pixel line in the fill color spans the
					// pane's inner width at the top of the join, at the boundary with the content.
					if (selected && tabPlacement == BOTTOM) {
						final Insets insets2 = this.tabPane.getInsets();
						graphics.fillRect(insets2.left, joinRect.y, this.tabPane.getWidth() - insets2.right - insets2.left, 1);
					}
				}
			}
			// For selected or hovered tabs this holds the highlight color. It is read only in the
			// attached and selected branch, where it is always that fill.
			final Color fillColor = graphics.getColor();
			graphics.setFont(font);
			if (this.tabPane.isEnabled() && this.tabPane.isEnabledAt(tabIndex)) {
				final Color textColor;
				if (attached && selected) {
					// pick the text color by the perceived brightness of the tab fill
					textColor = (int) Math.round(0.299 * fillColor.getRed() + 0.587 * fillColor.getGreen()
							+ 0.114 * fillColor.getBlue()) > 128 ? this.getTabTextColor(true) : this.getTabTextColor(false);
				} else if (selected) {
					textColor = this.getTabTextColor(CertificateInfo.isComponentDark(this.tabPane));
				} else if (rollover) {
					textColor = CertificateInfo.isComponentDark(this.tabPane) ? this.whiteTextColor : this.blackTextColor;
				} else {
					// Plain tabs use translucent white on a dark pane and gray 80 on a light one,
					// falling back to gray 162 when the frame is inactive.
					textColor = CertificateInfo.isComponentDark(this.tabPane) ? UIUtils.isFrameActive(this.tabPane) ? this.translucentWhite
							: this.disabledOpaqueText : UIUtils.isFrameActive(this.tabPane) ? this.darkTextColor
									: this.disabledTextColor;
				}
				graphics.setColor(textColor);
				graphics.drawString(title, textRect.x, textRect.y + fontMetrics.getAscent());
				// Returning here keeps enabled tabs from also getting the disabled embossed text
				// below.
				return;
			}
			// Disabled tabs show embossed text: the title is drawn in a brighter tab background,
			// then again in a darker one offset one pixel up and to the left.
			graphics.setColor(this.tabPane.getBackgroundAt(tabIndex).brighter());
			graphics.drawString(title, textRect.x, textRect.y + fontMetrics.getAscent());
			graphics.setColor(this.tabPane.getBackgroundAt(tabIndex).darker());
			graphics.drawString(title, textRect.x - 1, textRect.y + fontMetrics.getAscent() - 1);
		}
	}

	/**
	 * Walks down from the given component and returns false as soon as it reaches an opaque one.
	 * It returns true when it reaches a non-container, or when no child reports a component at the
	 * current component's centre. At each level the children are asked in order, the centre point
	 * is passed to them unchanged, and the first non-null answer becomes the next level.
	 */
	private static boolean isBackgroundVisible(final Component currentTarget) {
		Component component = currentTarget;
		while (true) {
			if (component.isOpaque()) {
				return false;
			}
			if (!(component instanceof Container)) {
				return true;
			}
			final Component[] components;
			final int length = (components = ((Container) component).getComponents()).length;
			int i = 0;

			Component componentAt;
			while (true) {
				if (i < length) {
					if ((componentAt = components[i].getComponentAt(component.getWidth() / 2, component.getHeight() / 2)) == null) {
						++i;
						continue;
					}
					break;
				}
				return true;
			}
			component = componentAt;
		}
	}

	/**
	 * Returning zero keeps the selected tab's label from shifting, so every label stays where
	 * layoutLabel put it.
	 */
	protected int getTabLabelShiftX(final int tabPlacement, final int tabIndex, final boolean isSelected) {
		return 0;
	}

	protected int getTabLabelShiftY(final int tabPlacement, final int tabIndex, final boolean isSelected) {
		return 0;
	}

	protected void installDefaults() {
		super.installDefaults();
		// These insets size the strip, and paintTabArea and setRolloverTab both compute its extent
		// from them.
		this.tabAreaInsets = new Insets(4, 7, 4, 4);
		this.tabInsets = new Insets(2, 7, 0, 9);
		this.contentBorderInsets = new Insets(0, 0, 0, 0);
		// A negative overlay puts a 2-pixel gap between tab runs instead of making them overlap.
		this.tabRunOverlay = -2;
		this.darkTextColor = new Color(80, 80, 80);
		this.translucentWhite = new Color(255, 255, 255, 179);
		this.disabledTextColor = new Color(162, 162, 162);
		this.disabledOpaqueText = new Color(162, 162, 162);
		this.whiteTextColor = Color.white;
		this.blackTextColor = Color.black;
		this.whiteHighlight = Color.white;
		this.darkSelectedText = new Color(49, 49, 49);
		this.inactiveTextLight = new Color(132, 132, 132);
		this.selectedTextLight = new Color(132, 132, 132);
		this.hoverTabColor = new Color(144, 144, 144);
		this.hoverTabColorDark = new Color(128, 128, 128);
		this.tabBackground = new Color(182, 182, 182);
		this.tabBackgroundDark = new Color(80, 80, 80);
		// Shares the hover background; paintTab uses it for a selected, non-attached tab when the
		// frame is inactive.
		this.tabBackgroundDefault = this.tabBackground;
		this.tabAreaColor = new Color(218, 218, 218);
		this.tabAreaLight = new Color(237, 237, 237);
		this.tabAreaDark = new Color(49, 49, 51);
		this.tabAreaDarkEnd = new Color(49, 49, 51);
	}

	/**
	 * The superclass records the new index first, and the repaint happens only when the index
	 * actually changes, so repeated mouse moves within one tab trigger no repaints.
	 */
	protected void setRolloverTab(final int index) {
		final int previousRollover = this.getRolloverTab();
		super.setRolloverTab(index);
		if (previousRollover != index) {
			final int tabPlacement = this.tabPane.getTabPlacement();
			final int width = this.tabPane.getWidth();
			final int height = this.tabPane.getHeight();
			final Insets insets = this.tabPane.getInsets();
			// repaint only the tab area
			final Rectangle tabArea;
			// The rectangle matches the strip filled by paintTabArea for each placement, so only
			// the tab strip is redrawn and not the content.
			switch (tabPlacement) {
			case LEFT: {
				tabArea = new Rectangle(insets.left, insets.top,
						this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth),
						height - insets.top - insets.bottom);
				break;
			}
			case BOTTOM: {
				final int areaHeight = this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
				final int areaTop = height - insets.bottom - areaHeight;
				tabArea = new Rectangle(insets.left, areaTop, width - insets.right - insets.left, areaHeight);
				break;
			}
			case RIGHT: {
				final int areaWidth = this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
				tabArea = new Rectangle(width - insets.right - areaWidth, insets.top, areaWidth, height - insets.top - insets.bottom);
				break;
			}
			default: {
				final int areaHeight = this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
				tabArea = new Rectangle(insets.left, insets.top, width - insets.right - insets.left, areaHeight);
				break;
			}
			}
			this.tabPane.repaint(tabArea);
		}
	}

	/**
	 * Passing true gives the darker text pair (49 when active, 132 when inactive), and false gives
	 * white when active and the same 132 gray when inactive.
	 */
	private Color getTabTextColor(final boolean b) {
		return b ? (UIUtils.isFrameActive(this.tabPane) ? this.darkSelectedText : this.selectedTextLight)
				: (UIUtils.isFrameActive(this.tabPane) ? this.whiteHighlight : this.inactiveTextLight);
	}

	/**
	 * The Start color sits at the strip edge next to the content, and the End color at the outer
	 * edge.
	 */
	private Color getTabBackgroundStart() {
		return CertificateInfo.isComponentDark(this.tabPane) ? this.tabAreaDark : this.tabAreaColor;
	}

	private Color getTabBackgroundEnd() {
		return CertificateInfo.isComponentDark(this.tabPane) ? this.tabAreaDarkEnd : this.tabAreaLight;
	}
}
