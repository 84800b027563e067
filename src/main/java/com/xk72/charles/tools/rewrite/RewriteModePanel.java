package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.rewrite.RewriteTool.MySettingsPanel;

import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The switches of the rewrite settings: the tool on or off, and logging what the rules do. The list
 * of sets shows greyed while the tool is off.
 */
class RewriteModePanel {
	private final JCheckBox enableBox = new JCheckBox("Enable Rewrite");
	private final JCheckBox debugBox = new JCheckBox("Debug in log");
	private final JPanel panel = new JPanel(new MigLayout("wrap,ins 0"));
	final MySettingsPanel owner;
	/**
	 * Null until setSetsTable is called. The enable listener reads it, so it must be set before
	 * the switch can change.
	 */
	com.xk72.charles.gui.helper.TableHelper setsTable;

	RewriteModePanel(MySettingsPanel owner) {
		this.owner = owner;
		panel.add(enableBox);
		panel.add(debugBox);
	}

	void setRewriteEnabled(boolean enabled) {
		// setSelected fires an item event when the state changes, so a registered enable listener
		// updates the sets table too.
		enableBox.setSelected(enabled);
	}

	void setDebugLogging(boolean debugging) {
		debugBox.setSelected(debugging);
	}

	/**
	 * The list of sets, which follows the tool's switch.
	 */
	void setSetsTable(com.xk72.charles.gui.helper.TableHelper setsTable) {
		this.setsTable = setsTable;
		// Applied at once, because no item event fires until the switch changes.
		setsTable.getTable().setEnabled(isRewriteEnabled());
	}

	JComponent getPanel() {
		return panel;
	}

	/**
	 * Told when the tool is switched on or off.
	 */
	void addEnableListener(ItemListener listener) {
		enableBox.addItemListener(listener);
	}

	boolean isRewriteEnabled() {
		return enableBox.isSelected();
	}

	boolean isDebugLogging() {
		return debugBox.isSelected();
	}
}
