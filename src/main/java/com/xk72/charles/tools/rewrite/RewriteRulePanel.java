/*
 * Form for editing one RewriteRule. setRule copies the rule into the controls, and save copies
 * them back, storing the type as the combo index plus one to fit the numbering of RewriteRule's
 * constants. Listeners are attached to the type combo, the check boxes and the text fields.
 * checkContents shows the first enabled regular expression that fails to compile, and preSave
 * refuses to save while one does. setPanelEnabled and updateReplaceButtons keep the replace-first
 * and replace-all buttons off whenever a whole-value match is chosen.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.utils.UIUtils;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Edits one rewrite rule: its type, where it acts (request, response), what it matches and what it
 * puts in place of the match. The rule is written only by save().
 */
class RewriteRulePanel extends SettingsPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The rule being edited. setRule must be called before save, which writes into it.
	 */
	private RewriteRule rule;

	/**
	 * Lists TYPE_NAMES in order, so item index i stands for rule type i + 1.
	 */
	final JComboBox<String> typeCombo = new JComboBox<>(RewriteRule.TYPE_NAMES);
	final JCheckBox requestBox = new JCheckBox("Request");
	final JCheckBox responseBox = new JCheckBox("Response");
	final JTextField matchHeader = new JTextField(20);
	final JCheckBox regexHeader = new JCheckBox("Regex");
	final JTextField matchValue = new JTextField(20);
	final JCheckBox regexValue = new JCheckBox("Regex");
	final JCheckBox matchWholeValue = new JCheckBox("Match whole value");
	final JCheckBox caseSensitive = new JCheckBox("Case sensitive");
	final JTextField newHeader = new JTextField(20);
	final JTextField newValue = new JTextField(20);
	final JRadioButton replaceFirst = new JRadioButton("Replace first", true);
	final JRadioButton replaceAll = new JRadioButton("Replace all");
	private final JLabel errorLabel = new JLabel(" ");
	private final JPanel replacePanel;

	RewriteRulePanel() {
		super("Rewrite Rule");

		JPanel wherePanel = new JPanel(new MigLayout("ins 0"));
		UIUtils.styleGroupBox(wherePanel, "Where");
		wherePanel.add(requestBox);
		wherePanel.add(responseBox);

		JPanel matchPanel = new JPanel(new MigLayout("wrap 3", "[][grow,fill][]"));
		UIUtils.styleGroupBox(matchPanel, "Match");
		JLabel headerLabel = new JLabel("Name:");
		matchPanel.add(headerLabel);
		matchPanel.add(matchHeader);
		matchPanel.add(regexHeader);
		matchPanel.add(new JLabel("Value:"));
		matchPanel.add(matchValue);
		matchPanel.add(regexValue);
		// skip 1 leaves the label column empty, and split 2 puts both boxes in one cell.
		matchPanel.add(matchWholeValue, "skip 1,split 2");
		matchPanel.add(caseSensitive, "wrap");

		replacePanel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
		UIUtils.styleGroupBox(replacePanel, "Replace");
		JLabel headerValueLabel = new JLabel("Name:");
		replacePanel.add(headerValueLabel);
		replacePanel.add(newHeader);
		replacePanel.add(new JLabel("Value:"));
		replacePanel.add(newValue);
		replacePanel.add(replaceFirst, "skip 1,split 2");
		replacePanel.add(replaceAll);
		// Grouped so that only one of first and all can be selected at a time.
		ButtonGroup replaceGroup = new ButtonGroup();
		replaceGroup.add(replaceFirst);
		replaceGroup.add(replaceAll);

		setLayout(new MigLayout("wrap 2,fillx", "[][grow,fill]"));
		add(new JLabel("Type:"));
		add(typeCombo);
		add(wherePanel, "span 2");
		add(matchPanel, "span 2,growx");
		add(replacePanel, "span 2,growx");
		add(errorLabel, "span 2");

		// Listeners are added only after every control has its initial state, so building the
		// panel fires none of them.
		typeCombo.addItemListener(new RuleTypeItemListener(this, wherePanel, matchPanel, replacePanel, headerLabel, headerValueLabel));
		RulePanelItemListener itemListener = new RulePanelItemListener(this);
		for (JCheckBox box : Arrays.asList(requestBox, responseBox, regexHeader, regexValue, matchWholeValue, caseSensitive)) {
			box.addItemListener(itemListener);
		}
		RulePanelDocumentListener documentListener = new RulePanelDocumentListener(this);
		for (JTextField field : Arrays.asList(matchHeader, matchValue, newHeader, newValue)) {
			field.getDocument().addDocumentListener(documentListener);
		}
	}

	void setRule(RewriteRule rule) {
		this.rule = rule;
		requestBox.setSelected(rule.isMatchRequest());
		responseBox.setSelected(rule.isMatchResponse());
		matchHeader.setText(rule.getMatchHeader());
		regexHeader.setSelected(rule.isMatchHeaderRegex());
		matchValue.setText(rule.getMatchValue());
		regexValue.setSelected(rule.isMatchValueRegex());
		matchWholeValue.setSelected(rule.isMatchWholeValue());
		caseSensitive.setSelected(rule.isCaseSensitive());
		newHeader.setText(rule.getNewHeader());
		newValue.setText(rule.getNewValue());
		(rule.isReplaceAll() ? replaceAll : replaceFirst).setSelected(true);
		// cleared first so the type's item listener runs even when the type is the one showing
		typeCombo.setSelectedIndex(-1);
		// The description "Unknown", given for an out-of-range type, is not one of the items, so
		// the combo stays with no selection.
		typeCombo.setSelectedItem(rule.getRuleTypeDescription());
	}

	/**
	 * Turns the panel and everything in it on or off.
	 */
	void setPanelEnabled(JPanel panel, boolean enabled) {
		setEnabledAll(panel, enabled);
		// Must run after the blanket change, which would otherwise turn the replace buttons on
		// even while a whole-value match is selected.
		updateReplaceButtons();
	}

	private static void setEnabledAll(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				setEnabledAll(child, enabled);
			}
		}
	}

	/**
	 * Turns the controls that depend on others on or off: a match of the whole value is replaced
	 * whole, so first or all doesn't apply.
	 */
	void updateReplaceButtons() {
		// For example, with the Replace panel on and Match whole value ticked, both buttons are
		// turned off.
		boolean on = replacePanel.isEnabled() && !matchWholeValue.isSelected();
		replaceFirst.setEnabled(on);
		replaceAll.setEnabled(on);
	}

	/**
	 * Checks the contents after a change, showing what is wrong.
	 */
	void checkContents() {
		String error = error();
		// A single space rather than "" keeps the label's height when there is no error.
		errorLabel.setText(error != null ? error : " ");
	}

	private String error() {
		try {
			// A box counts only when it is both ticked and enabled, so a pattern in a disabled
			// section never blocks saving.
			if (regexHeader.isSelected() && regexHeader.isEnabled()) {
				Pattern.compile(matchHeader.getText());
			}
			if (regexValue.isSelected() && regexValue.isEnabled()) {
				Pattern.compile(matchValue.getText());
			}
			return null;
		} catch (PatternSyntaxException e) {
			// Only the first invalid pattern is reported; the name is checked before the value.
			return "Invalid regular expression: " + e.getDescription();
		}
	}

	@Override
	public boolean preSave() throws SettingsException {
		String error = error();
		if (error != null) {
			// Carries the same message that checkContents shows in the label.
			throw new SettingsException(error);
		}
		return true;
	}

	@Override
	public boolean save() {
		// For example, index 0, "Add Header", stores ADD_HEADER = 1.
		rule.setRuleType(typeCombo.getSelectedIndex() + 1);
		rule.setMatchRequest(requestBox.isSelected());
		rule.setMatchResponse(responseBox.isSelected());
		rule.setMatchHeader(matchHeader.getText());
		rule.setMatchHeaderRegex(regexHeader.isSelected());
		rule.setMatchValue(matchValue.getText());
		rule.setMatchValueRegex(regexValue.isSelected());
		rule.setMatchWholeValue(matchWholeValue.isSelected());
		rule.setCaseSensitive(caseSensitive.isSelected());
		rule.setNewHeader(newHeader.getText());
		rule.setNewValue(newValue.getText());
		// The "Replace first" button itself is not stored; the rule keeps only whether every match
		// is replaced.
		rule.setReplaceAll(replaceAll.isSelected());
		return true;
	}
}
