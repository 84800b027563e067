/*
 * Edits a working copy of the highlight rules in a three-column table of Enabled, Host and Colour,
 * where the colour cells use a combo box of named colours. Add and Remove change only the copy. On
 * save, any open cell edit is committed, the copied rules replace the configured ones, and
 * HighlightManager applies them again.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.HighlightConfiguration;
import com.xk72.charles.config.HighlightConfiguration.HighlightRule;
import com.xk72.charles.gui.HighlightManager;
import com.xk72.charles.gui.utils.FormUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Highlight settings: rules of a host pattern and a colour. OK stores the rules and colours the
 * watched sessions again.
 */
public class HighlightSettingsPanel extends SettingsPanel {

    /**
     * The colours a rule can have, by name.
     */
    public static final String[] COLOR_NAMES = { "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Gray" };
    /**
     * Runs parallel to COLOR_NAMES: a name's index is also the index of its RGB value, so both
     * arrays must keep the same length and order.
     */
    public static final int[] COLORS = { 0xffc0c0, 0xffdca8, 0xfff5a0, 0xc4f0c4, 0xc0dcff, 0xe4c8f4, 0xdcdcdc };

    private final List<HighlightRule> rules = new ArrayList<>();
    final JTable table;

    public HighlightSettingsPanel() {
        super("Highlight");
        // Each configured rule is copied, so edits in the table stay out of the configuration
        // until save runs.
        for (HighlightRule rule : HighlightManager.getConfiguration().getRules()) {
            HighlightRule copy = new HighlightRule(rule.getHost(), rule.getRgb());
            copy.setEnabled(rule.isEnabled());
            rules.add(copy);
        }
        AbstractTableModel model = new AbstractTableModel() {
            public int getRowCount() {
                return rules.size();
            }

            public int getColumnCount() {
                return 3;
            }

            public String getColumnName(int column) {
                return column == 0 ? "Enabled" : column == 1 ? "Host" : "Colour";
            }

            public Class<?> getColumnClass(int column) {
                return column == 0 ? Boolean.class : String.class;
            }

            public boolean isCellEditable(int row, int column) {
                return true;
            }

            public Object getValueAt(int row, int column) {
                HighlightRule rule = rules.get(row);
                return column == 0 ? rule.isEnabled() : column == 1 ? rule.getHost() : colorName(rule.getRgb());
            }

            public void setValueAt(Object value, int row, int column) {
                HighlightRule rule = rules.get(row);
                if (column == 0) {
                    rule.setEnabled((Boolean) value);
                } else if (column == 1) {
                    rule.setHost((String) value);
                } else {
                    // Looks up the chosen name in COLOR_NAMES and stores the RGB value at the same
                    // index. A name not in the list leaves the rule's colour unchanged.
                    for (int i = 0; i < COLOR_NAMES.length; i++) {
                        if (COLOR_NAMES[i].equals(value)) {
                            rule.setRgb(COLORS[i]);
                        }
                    }
                }
            }
        };
        table = new JTable(model);
        // The combo box offers only the named colours. A rule with any other colour shows its hex
        // form until a name is picked.
        table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(COLOR_NAMES)));
        setLayout(FormUtils.formLayout());
        add(new JScrollPane(table), "span,grow,push");
        JButton add = new JButton("Add");
        JButton remove = new JButton("Remove");
        add(add, "span,split 2");
        add(remove);
        add.addActionListener(e -> {
            // A new rule starts with host "*" and the first colour, Red, for the user to edit in
            // the table.
            rules.add(new HighlightRule("*", COLORS[0]));
            model.fireTableDataChanged();
        });
        remove.addActionListener(e -> {
            // Does nothing when no row is selected, since getSelectedRow then returns -1.
            if (table.getSelectedRow() >= 0) {
                rules.remove(table.getSelectedRow());
                model.fireTableDataChanged();
            }
        });
    }

    /**
     * Only the low 24 bits are compared, so 0xffc0c0 and 0xffffc0c0 both give "Red". An unlisted
     * value such as 0x123456 gives "#123456".
     */
    static String colorName(int rgb) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == (rgb & 0xffffff)) {
                return COLOR_NAMES[i];
            }
        }
        return String.format("#%06x", rgb & 0xffffff);
    }

    /**
     * The rules being edited.
     */
    public List<HighlightRule> getRules() {
        return rules;
    }

    @Override
    public boolean save() {
        if (table.isEditing()) {
            // Commits a cell still being edited, so a host that was typed but not confirmed
            // reaches the rules before they are stored.
            table.getCellEditor().stopCellEditing();
        }
        HighlightConfiguration configuration = HighlightManager.getConfiguration();
        // The configured list's content is replaced in place rather than the list being swapped.
        // From here on, the configuration holds the same rule objects this panel edits.
        configuration.getRules().clear();
        configuration.getRules().addAll(rules);
        HighlightManager.getInstance().applyAll();
        return true;
    }
}
