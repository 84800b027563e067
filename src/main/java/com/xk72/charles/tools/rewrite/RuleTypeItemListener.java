package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.utils.UIUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class RuleTypeItemListener implements ItemListener {
	private JPanel wherePanel;
	private JPanel matchPanel;
	private JPanel replacePanel;
	private JLabel headerLabel;
	private JLabel headerValueLabel;
	private RewriteRulePanel rulePanel;

	RuleTypeItemListener(RewriteRulePanel rulePanel, JPanel wherePanel, JPanel matchPanel, JPanel replacePanel, JLabel headerLabel, JLabel headerValueLabel) {
		this.rulePanel = rulePanel;
		this.wherePanel = wherePanel;
		this.matchPanel = matchPanel;
		this.replacePanel = replacePanel;
		this.headerLabel = headerLabel;
		this.headerValueLabel = headerValueLabel;
	}

	public final void itemStateChanged(ItemEvent e) {
		// Only SELECTED is handled; the DESELECTED event for the old item is ignored.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// The replace panel's title is "Replace" for every type except Add Header, which gets
			// "New".
			String replaceTitle = "Replace";
			// Matched by == against literals, so the combo items must be these exact interned
			// strings.
			if (e.getItem() == "Add Header") {
				rulePanel.setPanelEnabled(wherePanel, true);
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(replacePanel, true);
				replaceTitle = "New";
			} else if (e.getItem() == "Remove Header") {
				rulePanel.setPanelEnabled(wherePanel, true);
				rulePanel.setPanelEnabled(matchPanel, true);
				// Remove Header has no new value, so the replace panel is turned off.
				rulePanel.setPanelEnabled(replacePanel, false);
			} else if (e.getItem() == "Host" || e.getItem() == "Path" || e.getItem() == "URL" || e.getItem() == "Response Status") {
				rulePanel.setPanelEnabled(wherePanel, false);
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(replacePanel, true);

				// These types have no header name, so the header fields stay off even though the
				// match panel is on.
				headerLabel.setEnabled(false);
				rulePanel.matchHeader.setEnabled(false);
				rulePanel.regexHeader.setEnabled(false);
				headerValueLabel.setEnabled(false);
				rulePanel.newHeader.setEnabled(false);
			} else if (e.getItem() == "Body") {
				rulePanel.setPanelEnabled(wherePanel, true);
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(replacePanel, true);

				headerLabel.setEnabled(false);
				rulePanel.matchHeader.setEnabled(false);
				rulePanel.regexHeader.setEnabled(false);
				headerValueLabel.setEnabled(false);
				rulePanel.newHeader.setEnabled(false);
			} else if (e.getItem() == "Add Query Param" || e.getItem() == "Modify Query Param") {
				rulePanel.setPanelEnabled(wherePanel, false);
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(replacePanel, true);
			} else if (e.getItem() == "Remove Query Param") {
				rulePanel.setPanelEnabled(wherePanel, false);
				rulePanel.setPanelEnabled(matchPanel, true);
				// Removing a query parameter needs no new value, so the replace panel is off.
				rulePanel.setPanelEnabled(replacePanel, false);
			} else {
				rulePanel.setPanelEnabled(wherePanel, true);
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(replacePanel, true);
			}
			
			// Runs for every selected type, so the replace panel's title always matches the current
			// type.
			UIUtils.styleGroupBox(replacePanel, replaceTitle);
		}
	}
}
