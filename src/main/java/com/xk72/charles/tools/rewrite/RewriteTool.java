package com.xk72.charles.tools.rewrite;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.util.XStreamFiles;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewriteTool extends AbstractFilterTool {
	static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.tools.rewrite.RewriteTool");

	public RewriteTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
	}

	@Override
	public Action getAction() {
		// Built once on first call and then reused.
		if (menuAction == null) menuAction = new ToolSettingsPanelAction(this, true);
		return menuAction;
	}

	@Override
	public KeyStroke getAccelerator() {
		// Menu shortcut key plus Alt plus R, so Cmd-Alt-R on macOS and Ctrl-Alt-R elsewhere.
		return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
	}

	@Override
	public SettingsPanel getSettingsPanel() {
		// A new panel each call, so it reads the configuration as it is now.
		return new RewriteTool$MySettingsPanel(this, getName());
	}

	@Override
	public boolean hasSettingsPanel() {
		return true;
	}

	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return RewriteConfiguration.class;
	}

	@Override
	protected final CharlesToolFilter createFilter() {
		return new RewriteFilter(getName());
	}

	static JFileChooser createFileChooser() {
		JFileChooser chooser = com.xk72.charles.gui.utils.FileDialogs.getConfiguredFileChooser();

		com.xk72.charles.lib.ExtensionFileFilter xmlFilter = new com.xk72.charles.lib.ExtensionFileFilter("xml", "Rewrite Set XML Files");
		chooser.addChoosableFileFilter(xmlFilter);

		return chooser;
	}

	/**
	 * Returns null when reading or the cast fails; the error is only logged.
	 */
	static RewriteSet[] loadSets(File file) {
		RewriteSet[] sets = null;
		try {
			sets = (RewriteSet[]) XStreamFiles.wHZk(file);
		} catch (Exception e) {
			logger.warn(e.toString(), e);
		}

		return sets;
	}

	/**
	 * Returns false on any failure after logging it, so callers need not catch anything.
	 */
	static boolean saveSets(RewriteSet[] sets, File file) {
		try {
			XStreamFiles.wHZk(file, sets);
			return true;
		} catch (Exception e) {
			logger.warn(e.toString(), e);
			return false;
		}
	}
}
