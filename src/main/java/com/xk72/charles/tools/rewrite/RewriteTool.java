/*
 * Registers the rewrite tool: its menu action and shortcut, its settings panel, its configuration
 * class and the RewriteFilter it creates. The settings panel lists sets on the left beside the
 * mode switches and shows an editor for the selected set on the right. Switching sets or saving
 * first saves the editor in view. Save then copies the switches and the edited set rows into the
 * tool's RewriteConfiguration and calls update on the tool. Arrays of sets can also be read from
 * and written to XML files through XStreamFiles.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.util.XStreamFiles;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewriteTool extends AbstractFilterTool {
	static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.tools.rewrite.RewriteTool");

	public RewriteTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
	}

	@Override
	public Action getAction() {
		// The action is created on the first request and reused on every later call.
		if (menuAction == null) menuAction = new ToolSettingsPanelAction(this, true);
		return menuAction;
	}

	@Override
	public KeyStroke getAccelerator() {
		// The shortcut is R with the platform's menu shortcut key plus Alt.
		return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
	}

	@Override
	public SettingsPanel getSettingsPanel() {
		// A fresh panel is built on every call, so it reads the configuration as it stands at that
		// moment.
		return new MySettingsPanel(this, getName());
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
	 * Returns null when reading fails for any reason, including a file whose content is not a
	 * RewriteSet array, because the failed cast is caught with everything else. The error is only
	 * logged, so callers must check for null.
	 */
	static RewriteSet[] loadSets(File file) {
		RewriteSet[] sets = null;
		try {
			sets = (RewriteSet[]) XStreamFiles.read(file);
		} catch (Exception e) {
			logger.warn(e.toString(), e);
		}

		return sets;
	}

	/**
	 * Returns true on success, or false after logging any exception thrown by the write.
	 */
	static boolean saveSets(RewriteSet[] sets, File file) {
		try {
			XStreamFiles.write(file, sets);
			return true;
		} catch (Exception e) {
			logger.warn(e.toString(), e);
			return false;
		}
	}

	static class MySettingsPanel extends SettingsPanel {
		private static final long serialVersionUID = 1L;

		RewriteModePanel modePanel;
		private JPanel rightPanel;
		RewriteSetsTableModel setsTableModel;
		final RewriteTool tool;

		MySettingsPanel(final RewriteTool tool, String title) {
			super(title);

			this.tool = tool;
			setHelp(ctx.getBundle().getString("tools.Rewrite.help"));

			RewriteConfiguration configuration = (RewriteConfiguration) this.tool.getConfiguration();

			modePanel = new RewriteModePanel(this);
			modePanel.setRewriteEnabled(configuration.isToolEnabled());
			modePanel.setDebugLogging(configuration.isDebugging());

			// The model fills its own rows with deepClone of each configured set, and save writes
			// those rows back with setSets.
			setsTableModel = new RewriteSetsTableModel(this, configuration.getSets());
			com.xk72.charles.gui.helper.TableHelper setsTable = new RewriteSetsTableHelper(this, setsTableModel);
			// The sets table has a width of 234 and no header. Column 0 is capped at 30 for the
			// active checkbox.
			setsTable.setTableWidth(234);
			setsTable.getTable().setTableHeader(null);
			setsTable.getTable().setRowSelectionAllowed(true);
			setsTable.getTable().setShowGrid(false);
			setsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
			setsTable.fitColumnToWidth(1);
			modePanel.setSetsTable(setsTable);

			JPanel leftPanel = new JPanel(FormUtils.columnLayout(null, false, true));
			leftPanel.add(FormUtils.textArea(ctx.getBundle().getString("tools.Rewrite.blurb"), 200));
			leftPanel.add(modePanel.getPanel());
			setsTable.addTo(leftPanel);

			// Starts as an empty placeholder, which showRightPanel replaces with a RewriteSetPanel
			// when a set is selected.
			rightPanel = new JPanel(FormUtils.defaultLayout());

			// Lays out two growing columns sized around 200 and 400 logical pixels, with an
			// unrelated gap between them and one filling row.
			setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));
			add(leftPanel);
			add(rightPanel);

			// Selecting a set swaps the right panel through SetSelectionListener, and the mode
			// switch reports its changes through RewriteEnabledItemListener.
			setsTable.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, setsTable));
			modePanel.addEnableListener(new RewriteEnabledItemListener(this));
		}

		/**
		 * Only a RewriteSetPanel has anything to save, so the initial empty panel yields true. The
		 * editor's preSave runs before its save, and a SettingsException from preSave reaches the
		 * caller.
		 */
		final boolean saveRightPanel() throws SettingsException {
			if (rightPanel instanceof RewriteSetPanel) {
				((RewriteSetPanel) rightPanel).preSave();
				return ((RewriteSetPanel) rightPanel).save();
			}
			return true;
		}
	
		final void showRightPanel(JPanel panel) {
			try {
				// The outgoing editor is saved first so its name and hosts reach its set before
				// the editor is dropped. A failure is only logged, and the swap still happens.
				saveRightPanel();
			} catch (SettingsException se) {
				RewriteTool.logger.warn(se.toString(), se);
			}

			remove(rightPanel);
			rightPanel = panel;
			add(rightPanel);
			// validate lays the container out again after its children changed, and repaint
			// redraws it.
			validate();
			repaint();
		}

		@Override
		public boolean preSave() throws SettingsException {
			// The result of saving the editor is not used here; only super.preSave decides the
			// return value.
			saveRightPanel();
			return super.preSave();
		}

		@Override
		public boolean save() {
			try {
				// A false result from the editor ends the save before anything is written to the
				// configuration.
				if (!saveRightPanel()) return false;
			} catch (SettingsException se) {
				throw new IllegalStateException("Save editor should not have thrown an exception", se);
			}

			RewriteConfiguration configuration = (RewriteConfiguration) this.tool.getConfiguration();
			configuration.setToolEnabled(modePanel.isRewriteEnabled());
			configuration.setDebugging(modePanel.isDebugLogging());
			// Sets are taken from the model's rows, so the stored list reflects the rows added,
			// removed or toggled in the table.
			configuration.setSets(setsTableModel.getRows());

			// update is called only after the configuration is written, so it sees the new values.
			this.tool.update();
			return true;
		}

		static class RewriteSetsTableModel extends AbstractRowsTableModel<RewriteSet> {
			final MySettingsPanel panel;

			private static final long serialVersionUID = 1L;

			RewriteSetsTableModel(final MySettingsPanel settingsPanel, List<RewriteSet> sets) {
				super(new ArrayList<RewriteSet>(sets.size()));
				this.panel = settingsPanel;
				for (RewriteSet set : sets) {
					rows.add(set.deepClone());
				}
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			public RewriteSet getSetAt(int rowIndex) {
				return rows.get(rowIndex);
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				RewriteSet set = rows.get(rowIndex);

				switch (columnIndex) {
					case 0:
						return set.isActive() ? true : false;
					case 1:
						return set.getName();
					default:
						return null;
				}
			}

			@Override
			public void setValueAt(Object val, int rowIndex, int columnIndex) {
				RewriteSet set = rows.get(rowIndex);

				switch (columnIndex) {
					case 0:
						// Only the active flag is writable, and the following cases do nothing.
						set.setActive(((Boolean) val).booleanValue());
					case 1:
					default:
				}
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch (columnIndex) {
					case 0:
						return Boolean.class;
					case 1:
						return String.class;
					default:
						return null;
				}
			}

			/**
			 * A new set starts active with a placeholder name, which RewriteSetPanel's save can
			 * replace.
			 */
			@Override
			public RewriteSet newRow() {
				RewriteSet set = new RewriteSet();
				set.setActive(true);
				set.setName("Untitled Set");
				return set;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				if (col == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
