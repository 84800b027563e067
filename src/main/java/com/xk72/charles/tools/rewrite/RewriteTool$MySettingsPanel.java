package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Left side holds the mode controls and the set list; right side shows the editor for the selected
 * set.
 */
class RewriteTool$MySettingsPanel extends SettingsPanel {
	private static final long serialVersionUID = 1L;

	RewriteModePanel modePanel;
	private JPanel rightPanel;
	RewriteTool$MySettingsPanel$RewriteSetsTableModel setsTableModel;
	final RewriteTool tool;

	RewriteTool$MySettingsPanel(final RewriteTool tool, String title) {
		super(title);

		this.tool = tool;
		setHelp(ctx.getBundle().getString("tools.Rewrite.help"));

		// Starting values come from the configuration, but nothing is written back until save().
		RewriteConfiguration configuration = (RewriteConfiguration) this.tool.getConfiguration();

		modePanel = new RewriteModePanel(this);
		modePanel.setRewriteEnabled(configuration.isToolEnabled());
		modePanel.setDebugLogging(configuration.isDebugging());

		setsTableModel = new RewriteTool$MySettingsPanel$RewriteSetsTableModel(this, configuration.getSets());
		com.xk72.charles.gui.helper.tfwl setsTable = new RewriteSetsTableHelper(this, setsTableModel);
		setsTable.wHZk(234);
		// No header, so the list shows only checkbox and name.
		setsTable.zINA().setTableHeader(null);
		setsTable.zINA().setRowSelectionAllowed(true);
		setsTable.zINA().setShowGrid(false);
		setsTable.zINA().getColumnModel().getColumn(0).setMaxWidth(30);
		setsTable.sZNF(1);
		modePanel.setSetsTable(setsTable);

		JPanel leftPanel = new JPanel(FormUtils.columnLayout(null, false, true));
		leftPanel.add(FormUtils.textArea(ctx.getBundle().getString("tools.Rewrite.blurb"), 200));
		leftPanel.add(modePanel.getPanel());
		setsTable.wHZk(leftPanel);

		rightPanel = new JPanel(FormUtils.defaultLayout());

		// Two columns, left at least 200lp and right at least 400lp, both able to grow.
		setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));
		add(leftPanel);
		add(rightPanel);

		setsTable.zINA().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, setsTable));
		modePanel.addEnableListener(new RewriteEnabledItemListener(this));
	}

	/**
	 * Returns true when no set editor is showing, so callers can run it at any time.
	 */
	final boolean saveRightPanel() throws SettingsException {
		if (rightPanel instanceof RewriteSetPanel) {
			((RewriteSetPanel) rightPanel).preSave();
			return ((RewriteSetPanel) rightPanel).save();
		}
		return true;
	}
	
	/**
	 * The current editor is saved before it is swapped out; a failure is logged and the swap goes
	 * on, so that editor's edits may be lost.
	 */
	final void showRightPanel(JPanel panel) {
		try {
			saveRightPanel();
		} catch (SettingsException se) {
			RewriteTool.logger.warn(se.toString(), se);
		}

		remove(rightPanel);
		rightPanel = panel;
		add(rightPanel);
		validate();
		repaint();
	}

	@Override
	public boolean preSave() throws SettingsException {
		saveRightPanel();
		return super.preSave();
	}

	@Override
	public boolean save() {
		try {
			if (!saveRightPanel()) return false;
		} catch (SettingsException se) {
			// preSave() has already run saveRightPanel(), so an exception here is treated as a
			// broken state.
			throw new IllegalStateException("Save editor should not have thrown an exception", se);
		}

		RewriteConfiguration configuration = (RewriteConfiguration) this.tool.getConfiguration();
		configuration.setToolEnabled(modePanel.isRewriteEnabled());
		configuration.setDebugging(modePanel.isDebugLogging());
		// The cloned rows replace the configured sets only here, so cancelling keeps the old sets.
		configuration.setSets(setsTableModel.getRows());

		// update() runs after the configuration is set, so the tool applies the new sets.
		this.tool.update();
		return true;
	}
}
