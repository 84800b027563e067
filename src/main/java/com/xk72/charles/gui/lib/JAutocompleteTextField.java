package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.util.ObjectUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JAutocompleteTextField extends JPanel {

	private DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
	/**
	 * Action events are suppressed while the filter rebuilds the model, so entries added or
	 * removed there are not reported as a user choice.
	 */
	private JComboBox<String> field = new JComboBox<String>(model) {

		@Override
		protected void fireActionEvent() {
			if (filtering) {
				return;
			}

			super.fireActionEvent();
		}

	};

	private String[] options;

	/**
	 * Current internal state is textual change that does not affect the contents
	 */
	volatile boolean filtering = false;

	public JAutocompleteTextField() {
		this(new String[0]);
	}

	public JAutocompleteTextField(String[] options) {
		this.options = options;

		field.setEditable(true);
		((JTextField) field.getEditor().getEditorComponent()).getDocument().addDocumentListener(
			new AutocompleteDocumentListener(this));

		this.setLayout(new GridLayout(1, 1, 0, 0));
		this.add(field);

		// Fill the model with every option at the start.
		filterOptions(null);
	}

	public java.awt.Component getEditorComponent() {
		return field.getEditor().getEditorComponent();
	}

	public String getSelectedOption() {
		// The editor can hold typed text that was never committed. The combo box's actionPerformed
		// then takes the editor item as the selection.
		if (!ObjectUtil.areEqual(field.getEditor().getItem(), field.getSelectedItem())) {
			// commit the edited text as the selection
			field.actionPerformed(new ActionEvent(field.getEditor(), 0, ""));
		}

		return (String) field.getSelectedItem();
	}

	public void setSelectedOption(String s) {
		field.setSelectedItem(s);
	}

	public String[] getOptions() {
		return this.options;
	}

	/**
	 * @param options
	 *            the new set of options
	 */
	public void setOptions(String[] options) {
		this.model.removeAllElements();
		this.options = options == null ? new String[0] : options;
		filterOptions(null);
	}

	/**
	 * The filter must already be lowercase, because each option is lowercased before the contains
	 * test. For example, options {"GET","POST"} with "po" give [POST], and with "get" give both.
	 */
	final void filterOptions(String filter) {
		// an empty filter, or one that exactly matches an option, shows all options
		boolean matchAll = filter == null || filter.isEmpty();

		if (!matchAll) {
			for (String option : this.options) {
				if (filter.equalsIgnoreCase(option)) {
					matchAll = true;
					break;
				}
			}
		}

		final java.util.List<String> filtered = new java.util.ArrayList<>(this.options.length);

		for (String option : this.options) {
			if (matchAll || option.toLowerCase().contains(filter)) {
				filtered.add(option);
			}
		}

		final int oldSize = this.model.getSize();

		// With no matches the model is left empty, with no padding and no popup change.
		if (filtered.isEmpty()) {
			this.model.removeAllElements();

			return;
		}

		// bring the model in line with the filtered list, keeping existing entries where possible
		int i = 0;
		// Search forward from i for each wanted entry. Drop whatever lies before it, or insert it
		// at i if absent. For example, [a,b,c] with filtered [b,d] gives [b,d,c], and the loop
		// below then removes c.
		for (String f : filtered) {
			boolean found = false;

			for (int k = i; !found && k < this.model.getSize(); k++) {
				if (this.model.getElementAt(k).equals(f)) {
					for (int j = k - 1; j >= i; j--) {
						this.model.removeElementAt(j);
					}

					found = true;
				}
			}

			if (found) {
				// After the removals the matched entry must sit exactly at i.
				if (!this.model.getElementAt(i).equals(f)) {
					throw new IllegalStateException();
				}
			} else {
				this.model.insertElementAt(f, i);
			}

			i++;
		}

		while (i < this.model.getSize()) {
			this.model.removeElementAt(i);
		}

		if (this.model.getSize() != filtered.size()) {
			throw new IllegalStateException();
		}

		// The number of rows the popup can show, capped by the total option count.
		final int ml = Math.min(field.getMaximumRowCount(), this.options.length);

		// pad with empty entries so the drop-down list keeps the same size
		if (i < ml) {
			for (int k = i; k < ml; k++) {
				this.model.addElement("");
			}
		} else if (UIUtils.isAquaLookAndFeel() && oldSize <= field.getMaximumRowCount() && field.isPopupVisible()) {
			field.setPopupVisible(false);
			field.setPopupVisible(true);
		}

		// The popup opens only when there is at least one match that fits in the capped rows, and
		// only on screen (a popup can't open for a field that isn't shown yet).
		if (i > 0 && i <= ml && isShowing()) {
			field.setPopupVisible(true);
		}
	}

}
