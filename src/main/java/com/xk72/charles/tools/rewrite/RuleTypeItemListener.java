package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.utils.UIUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class RuleTypeItemListener implements ItemListener {
	private JPanel firstPanel;
	private JPanel secondPanel;
	private JPanel thirdPanel;
	private JLabel headerLabel;
	private JLabel headerValueLabel;
	private RewriteRulePanel rulePanel;

	RuleTypeItemListener(RewriteRulePanel rulePanel, JPanel firstPanel, JPanel secondPanel, JPanel thirdPanel, JLabel headerLabel, JLabel headerValueLabel) {
		this.rulePanel = rulePanel;
		this.firstPanel = firstPanel;
		this.secondPanel = secondPanel;
		this.thirdPanel = thirdPanel;
		this.headerLabel = headerLabel;
		this.headerValueLabel = headerValueLabel;
	}

	public final void itemStateChanged(ItemEvent e) {
		// Only SELECTED is handled; the DESELECTED event for the old item is ignored.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// The third panel's title is "Replace" for every type except Add Header, which gets
			// "New".
			String newString = "Replace";
			// Matched by == against literals, so the combo items must be these exact interned
			// strings.
			if (e.getItem() == "Add Header") {
				rulePanel.setPanelEnabled(firstPanel, true);
				rulePanel.setPanelEnabled(secondPanel, true);
				rulePanel.setPanelEnabled(thirdPanel, true);
				newString = "New";
			} else if (e.getItem() == "Remove Header") {
				rulePanel.setPanelEnabled(firstPanel, true);
				rulePanel.setPanelEnabled(secondPanel, true);
				// Remove Header has no new value, so the third panel is turned off.
				rulePanel.setPanelEnabled(thirdPanel, false);
			} else if (e.getItem() == "Host" || e.getItem() == "Path" || e.getItem() == "URL" || e.getItem() == "Response Status") {
				rulePanel.setPanelEnabled(firstPanel, false);
				rulePanel.setPanelEnabled(secondPanel, true);
				rulePanel.setPanelEnabled(thirdPanel, true);

				// These types have no header name, so the header fields stay off even though panel
				// two is on.
				headerLabel.setEnabled(false);
				rulePanel.matchHeader.setEnabled(false);
				rulePanel.regexHeader.setEnabled(false);
				headerValueLabel.setEnabled(false);
				rulePanel.newHeader.setEnabled(false);
			} else if (e.getItem() == "Body") {
				rulePanel.setPanelEnabled(firstPanel, true);
				rulePanel.setPanelEnabled(secondPanel, true);
				rulePanel.setPanelEnabled(thirdPanel, true);

				headerLabel.setEnabled(false);
				rulePanel.matchHeader.setEnabled(false);
				rulePanel.regexHeader.setEnabled(false);
				headerValueLabel.setEnabled(false);
				rulePanel.newHeader.setEnabled(false);
			} else if (e.getItem() == "Add Query Param" || e.getItem() == "Modify Query Param") {
				rulePanel.setPanelEnabled(firstPanel, false);
				rulePanel.setPanelEnabled(secondPanel, true);
				rulePanel.setPanelEnabled(thirdPanel, true);
			} else if (e.getItem() == "Remove Query Param") {
				rulePanel.setPanelEnabled(firstPanel, false);
				rulePanel.setPanelEnabled(secondPanel, true);
				// Removing a query parameter needs no new value, so panel three is off.
				rulePanel.setPanelEnabled(thirdPanel, false);
			} else {
				rulePanel.setPanelEnabled(firstPanel, true);
				rulePanel.setPanelEnabled(secondPanel, true);
				rulePanel.setPanelEnabled(thirdPanel, true);
			}
			
			// Runs for every selected type, so the third panel's title always matches the current
			// type.
			UIUtils.styleGroupBox(thirdPanel, newString);
		}
	}
}
