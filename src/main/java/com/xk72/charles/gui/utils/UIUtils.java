/*
 * Configures the Swing look and feel and the UIManager defaults, and offers helpers that style
 * single components. applyLookAndFeel picks the look and feel from the platform, copies its
 * defaults into the UIManager table and adjusts MigLayout padding. It then calls applyFonts, which
 * rewrites font, colour and cell border entries that components created afterwards pick up. Most
 * styling helpers set client properties read by the Aqua, Quaqua or JGoodies look and feels, and
 * several branch on isAquaLookAndFeel, so they depend on applyLookAndFeel having run first.
 */
package com.xk72.charles.gui.utils;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.lib.PlatformInfo;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import net.miginfocom.layout.PlatformDefaults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.violetlib.aqua.AquaImageFactory;

public final class UIUtils {
	private static final Logger log = LoggerFactory.getLogger("com.xk72.charles.gui.lib.UIUtils");

	static {
		// Static initializers run in textual order, so PlatformInfo is initialized here before the
		// platformInfo field below asks for its instance.
		PlatformInfo.initialize();
	}

	private static PlatformInfo platformInfo = PlatformInfo.getInstance();

	public static void applyLookAndFeel(String fontName, Integer fontSize) {
		String systemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
		String lookAndFeelClassName = systemLookAndFeelClassName;

		// On 10.10 or later, Apple's Aqua class names (in either package) are swapped for the
		// org.violetlib Aqua look and feel. The Windows system look and feel is swapped for the
		// JGoodies one, and any other name is used as returned.
		if (lookAndFeelClassName.equals("apple.laf.AquaLookAndFeel") && platformInfo.isVersionAtLeast("10.10")) {
			lookAndFeelClassName = "org.violetlib.aqua.AquaLookAndFeel"; // New Aqua look and feel
		} else if (lookAndFeelClassName.equals("com.apple.laf.AquaLookAndFeel") && platformInfo.isVersionAtLeast("10.10")) {
			lookAndFeelClassName = "org.violetlib.aqua.AquaLookAndFeel"; // New Aqua look and feel
		} else if (lookAndFeelClassName.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
			lookAndFeelClassName = "com.jgoodies.looks.windows.WindowsLookAndFeel";
		}

		System.setProperty("Quaqua.showNonEditableCaret", "false");

		try {
			try {
				// If the replacement class is not on the classpath, the system look and feel is
				// installed and the name is reset, so the padding check below compares against
				// what was really installed. Any other failure is only logged, and the method
				// carries on.
				UIManager.setLookAndFeel(lookAndFeelClassName);
			} catch (ClassNotFoundException e) {
				// Revert to the system look and feel
				lookAndFeelClassName = systemLookAndFeelClassName;
				UIManager.setLookAndFeel(systemLookAndFeelClassName);
			}

			// Pick up any settings only declared in the look and feel defaults
			UIDefaults lafDefs = UIManager.getLookAndFeelDefaults();
			// Copying the look and feel defaults into the UIManager table makes them visible to
			// the UIManager.getDefaults() lookups in applyFonts.
			UIManager.getDefaults().putAll(lafDefs);
		} catch (Exception e) {
			log.warn(e.toString(), e);
		}

		if (log.isTraceEnabled()) {
			log.trace("Current UIDefaults: ");
			for (Object key : UIManager.getDefaults().keySet()) {
				log.trace(String.valueOf(key));
			}
		}

		// Padding changes apply only when AMFRPC.isAquaPaddingEnabled() is true. Text field, combo
		// box and check box padding are zeroed only under the org.violetlib Aqua look and feel,
		// while tab pane padding is zeroed under any look and feel.
		if (AMFRPC.isAquaPaddingEnabled()) {
			if ("org.violetlib.aqua.AquaLookAndFeel".equals(lookAndFeelClassName)) {
				PlatformDefaults.setDefaultVisualPadding("TextField." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
				PlatformDefaults.setDefaultVisualPadding("ComboBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
				PlatformDefaults.setDefaultVisualPadding("ComboBox.editable." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
				PlatformDefaults.setDefaultVisualPadding("CheckBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
			}

			PlatformDefaults.setDefaultVisualPadding("TabbedPane." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});

			// Reassign button order
			PlatformDefaults.setButtonOrder("L_he+U+NYBXCOA_IR");
		}

		// Fonts are applied last, after the look and feel's defaults are in place.
		applyFonts(fontName, fontSize);
	}

	/**
	 * A fontName of null or "Default" falls back to the label font family, and TextArea.font is
	 * then replaced too; a named font changes only TextPane and EditorPane. A null fontSize keeps
	 * the current size.
	 */
	public static void applyFonts(String fontName, Integer fontSize) {

		// If the user supplies a font, overwrite the default TextPane/EditorPane fonts
		if (fontName != null && !fontName.equals("Default")) {
			Font currentTextAreaFont = UIManager.getDefaults().getFont("TextArea.font"); // Get default Font size, just change the (editor specific) font
			if (currentTextAreaFont != null) {
				// Example: with TextArea.font bold at 13 and fontSize null, the named font is
				// installed bold at 13; if there is no TextArea.font, it is installed plain at 11.
				int size = fontSize != null ? fontSize : currentTextAreaFont.getSize();
				UIManager.put("TextPane.font", new FontUIResource(fontName, currentTextAreaFont.getStyle(), size));
				UIManager.put("EditorPane.font", new FontUIResource(fontName, currentTextAreaFont.getStyle(), size));
			} else {
				int size = fontSize != null ? fontSize : 11;
				UIManager.put("TextPane.font", new FontUIResource(fontName, Font.PLAIN, size));
				UIManager.put("EditorPane.font", new FontUIResource(fontName, Font.PLAIN, size));
			}
		} else {
			// Else apply the default label font family
			Font labelFont = UIManager.getDefaults().getFont("Label.font");
			int size = fontSize != null ? fontSize : labelFont.getSize();
			FontUIResource fontuiResource = new FontUIResource(labelFont.getName(), Font.PLAIN, size);
			UIManager.put("TextArea.font", fontuiResource);
			UIManager.put("TextPane.font", fontuiResource);
			UIManager.put("EditorPane.font", fontuiResource);
		}

		// Only under the org.violetlib Aqua look and feel: from 10.11 on, Helvetica Neue fonts are
		// replaced, and table, header and tree text is set to RGB 39, 39, 39.
		if ("org.violetlib.aqua.AquaLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName())) {
			if (platformInfo.isVersionAtLeast("10.11")) {
				// From 10.11 on, swap Helvetica Neue fonts for the system UI font family
				replaceHelveticaFonts();
			}

			UIManager.put("Table.foreground", new ColorUIResource(39, 39, 39));
			UIManager.put("TableHeader.foreground", new ColorUIResource(39, 39, 39));
			UIManager.put("Tree.foreground", new ColorUIResource(39, 39, 39));
		}

		UIManager.put("TextArea.inactiveBackground", UIManager.getDefaults().get("TextArea.background"));
		UIManager.put("jgoodies.useNarrowButtons", Boolean.FALSE);

		// Order matters: the first call may create Table.cellNoFocusBorder from the header cell
		// border, and the next two copy its insets. Focused cells therefore keep the same spacing
		// while drawing nothing.
		installEmptyBorderIfAbsent("TableHeader.cellBorder", "Table.cellNoFocusBorder");
		installEmptyBorder("Table.cellNoFocusBorder", "Table.focusCellHighlightBorder");
		installEmptyBorder("Table.cellNoFocusBorder", "Table.focusSelectedCellHighlightBorder");

		UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
	}

	/**
	 * Walks a copy of the key set, so the puts below don't alter the collection being iterated.
	 * Only String keys ending in font or Font are considered.
	 */
	private static void replaceHelveticaFonts() {
		Set<Object> uiDefaultKeys = new HashSet<>(UIManager.getDefaults().keySet());

		Font f;
		for (Object keyObj : uiDefaultKeys) {
			if (!(keyObj instanceof String)) {
				continue;
			}

			String key = (String)keyObj;
			if (!(key.endsWith("font") || key.endsWith("Font"))) {
				continue;
			}

			f = UIManager.getFont(key);

			if (!"Helvetica Neue".equals(f.getFamily())) {
				continue;
			}

			// Example: Helvetica Neue 13 becomes a plain font named .System.13 at size 13, so the
			// style is dropped. The family check leaves the entry unchanged when the name does not
			// resolve to that family.
			FontUIResource replacement = new FontUIResource(".System." + f.getSize(), Font.PLAIN, f.getSize());
			if (replacement.getFamily().equals(".System." + f.getSize())) {
				// Substitute a reference to the UI font family by the appropriate syntax for Swing
				UIManager.getDefaults().put(key, replacement);
			}
		}
	}

	/**
	 * Creates an empty border under newKey from key's insets only when newKey has none yet. A
	 * right inset wider than the left is cut down to it, so left 4 and right 6 become 4 and 4,
	 * while a narrower right inset is kept.
	 */
	private static void installEmptyBorderIfAbsent(String key, String newKey) {
		Border emptyBorder = (Border)UIManager.getDefaults().get(newKey);
		if (emptyBorder == null) {
			Border existingBorder = (Border)UIManager.getDefaults().get(key);
			if (existingBorder != null) {
				Insets i = existingBorder.getBorderInsets(new JLabel());
				if (i.right > i.left) {
					i.right = i.left; // fix up the asymmetric insets
				}

				UIManager.put(newKey, new EmptyBorder(i));
			}
		}
	}

	/**
	 * Unlike the IfAbsent variant, this overwrites newKey whenever key has a border, copying its
	 * insets unchanged so the two borders take the same space.
	 */
	private static void installEmptyBorder(String key, String newKey) {
		Border existingBorder = (Border)UIManager.getDefaults().get(key);
		if (existingBorder != null) {
			Insets i = existingBorder.getBorderInsets(new JLabel());
			UIManager.put(newKey, new EmptyBorder(i));
		}
	}

	/**
	 * Returns a MigLayout insets string: small fixed logical-pixel insets under the org.violetlib
	 * Aqua look and feel, and the panel keyword otherwise.
	 */
	public static String getDefaultPadding() {
		if (isAquaLookAndFeel()) {
			return "1lp 1lp 2lp 1lp";
		} else {
			return "panel";
		}
	}

	public static void styleTextComponent(JTextComponent comp) {
		styleTextComponent(comp, false);
	}

	/**
	 * Sets tab stops to four characters, an inset of 2 on top and 5 elsewhere, and turns off the
	 * Aqua focus ring. The component is opaque only under the org.violetlib Aqua look and feel.
	 */
	public static void styleTextComponent(JTextComponent comp, boolean usesEditorFont) {
		comp.getDocument().putProperty(PlainDocument.tabSizeAttribute, 4);

		if (usesEditorFont) {
			comp.setFont(FontUtils.getEditorFont("TextArea"));
		} else {
			comp.setFont(FontUtils.getFont("TextArea"));
		}

		comp.setBorder(new EmptyBorder(new Insets(2, 5, 5, 5)));
		comp.putClientProperty("Aqua.useFocusRing", Boolean.FALSE);

		if (isAquaLookAndFeel()) {
			comp.setOpaque(true);
		} else {
			comp.setOpaque(false);
		}
	}

	public static boolean isAquaLookAndFeel() {
		return "org.violetlib.aqua.AquaLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName());
	}

	public static boolean isWindowsLookAndFeel() {
		return "com.jgoodies.looks.windows.WindowsLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName());
	}

	/**
	 * Options for styleTree and styleTreeTable; ContentTextSize matters only together with
	 * CustomFont.
	 */
	public enum TreeOptions {
		CustomFont,
		NotInset,
		ContentTextSize
	}

	public static void placeholder() {
		Boolean button = Boolean.TRUE;
	}

	public static void placeholderVoid() {
	}

	/**
	 * On the event thread the runnable runs inline, because SwingUtilities.invokeAndWait throws an
	 * Error when called from there. Elsewhere the caller blocks until it has run, and interruption
	 * or an exception thrown by the runnable comes back wrapped in a RuntimeException.
	 */
	public static void runOnEventThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Example: a 400 by 300 rectangle becomes 400 by 322 under the org.violetlib Aqua look and
	 * feel; otherwise the same instance is returned unchanged.
	 */
	public static Rectangle adjustForAquaTitleBar(Rectangle rect) {
		if (isAquaLookAndFeel()) {
			final int aquaTitlebarSize = 22;
			// Add the height of the Aqua title bar
			return new Rectangle(rect.x, rect.y, rect.width, rect.height + aquaTitlebarSize);
		} else {
			return rect;
		}
	}

	public static void fillViewportHeight(JTable table) {
		table.setFillsViewportHeight(true);
	}

	/**
	 * Aqua draws the group box from client properties; other look and feels get a titled border
	 * instead.
	 */
	public static void styleGroupBox(JPanel panel, String title) {
		if (isAquaLookAndFeel()) {
			panel.putClientProperty("JPanel.style", "groupBox");
			panel.putClientProperty("Aqua.groupBoxTitle", title);
		} else {
			panel.setBorder(new TitledBorder(title));
		}
	}

	public static void makeTabbedPaneTransparent(JTabbedPane tabbedPane) {
		tabbedPane.setOpaque(false);
	}

	public static void styleAttachedTabs(JTabbedPane tabbedPane) {
		tabbedPane.putClientProperty("ScopeBar.tabStyle", "attached");
		tabbedPane.setOpaque(false);

		tabbedPane.putClientProperty("Quaqua.Component.visualMargin", new Insets(-2, -2, 6, -2));
		tabbedPane.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
	}

	public static void placeholderAlt() {
	}

	/**
	 * The viewport is made non-opaque as well as the scroll pane, so the background behind both
	 * shows through.
	 */
	public static void makeScrollPaneBorderless(JScrollPane scrollPane) {
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
	}

	/**
	 * Aqua gets its thin divider style through a client property; other look and feels get a
	 * 2-pixel divider.
	 */
	public static void styleSplitPane(JSplitPane splitPane) {
		if (isAquaLookAndFeel()) {
			splitPane.putClientProperty("JSplitPane.style", "thin");
		} else {
			// Narrow divider
			splitPane.setDividerSize(2);
		}

		splitPane.setBorder(null);
		splitPane.setOpaque(false);
	}

	public static void disableTabbedPaneOpacity(JTabbedPane tabbedPane) {
		tabbedPane.setOpaque(false);
	}

	public static void styleToolBar(JToolBar toolbar) {
		toolbar.putClientProperty("Quaqua.ToolBar.style", "title");
	}

	public static void styleMenu(JMenu menu) {
		menu.putClientProperty("jgoodies.noIcons", Boolean.TRUE);
	}

	/**
	 * Returns false outside the org.violetlib Aqua look and feel without consulting
	 * AquaImageFactory.
	 */
	public static boolean isTemplateIcon(Icon icon) {
		if (!isAquaLookAndFeel()) {
			return false;
		}

		return AquaImageFactory.isTemplateIcon(icon);
	}

	public static void styleTree(JTree tree) {
		styleTree(tree, EnumSet.noneOf(TreeOptions.class));
	}

	/**
	 * Row height is raised to at least the font height plus 6, e.g. 20 for a 14-pixel font, and is
	 * never lowered. This method is reached only through the public overloads.
	 */
	private static void styleTree(JTree tree, EnumSet<TreeOptions> options) {
		tree.putClientProperty("JTree.lineStyle", "None");

		if (options.contains(TreeOptions.CustomFont)) {
			Font font = FontUtils.getFont(options.contains(TreeOptions.ContentTextSize) ? "TextArea" : "Tree");
			tree.setFont(font);
			tree.setRowHeight(Math.max(tree.getRowHeight(), FontUtils.getFontHeight(tree, font) + 6));
		} else {
			tree.setRowHeight(Math.max(tree.getRowHeight(), FontUtils.getFontHeight(tree, tree.getFont()) + 6));
		}

		if (!options.contains(TreeOptions.NotInset)) {
			tree.putClientProperty("JTree.viewStyle", "inset");
		}

		tree.setOpaque(false);
	}

	public static void styleTreeTable(JTreeTable treeTable) {
		styleTreeTable(treeTable, EnumSet.noneOf(TreeOptions.class));
	}

	public static void styleTreeTable(JTreeTable treeTable, EnumSet<TreeOptions> options) {
		// Works on a copy, so the caller's set is not modified. NotInset keeps the embedded tree
		// flat while the table itself gets the inset style.
		EnumSet<TreeOptions> ourOptions = options.clone();
		ourOptions.add(TreeOptions.NotInset);

		styleTree(treeTable.getTree(), ourOptions);
		treeTable.putClientProperty("JTable.viewStyle", "inset");
	}

	/**
	 * Check whether a frame should be considered "active" or whether it's out-of-focus
	 */
	public static boolean isFrameActive(JComponent frame) {
		// A null frame counts as active, and so does a missing property: only an explicit
		// Boolean.FALSE means inactive.
		if (frame == null) {
			return true;
		}
		Object active = frame.getClientProperty("Frame.active");
		if (Boolean.FALSE.equals(active)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Applies the same rendering hints present in the default toolkit.
	 *
	 * @param gr the graphics object to apply the rendering hints
	 */
	public static void applyDesktopHints(Graphics2D gr) {
		Map<?, ?> desktopHints = getDesktopRenderingHints();
		// The toolkit property can be absent, in which case the graphics is left as it is.
		if (desktopHints == null) {
			return;
		}
		for (Object key : desktopHints.keySet()) {
			// Each key is cast to RenderingHints.Key, so the map must hold only such keys.
			gr.setRenderingHint((RenderingHints.Key)key, desktopHints.get(key));
		}
	}

	/**
	 * Returns the same rendering hints used by components, such as font antialiasing.
	 *
	 * @return the desktop rendering hints; it might return null
	 */
	public static Map<RenderingHints.Key, Object> getDesktopRenderingHints() {
		// We copy the rendering hints that the OS has set up; it could be null
		//noinspection unchecked
		return (Map<RenderingHints.Key, Object>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	}
}
