package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.PlaceholderTextField;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.DefaultRowSorter;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A navigator view's table with a search field below it: as the user types, only the rows whose
 * element matches stay shown. Subclasses decide what of an element is searched.
 */
public abstract class NavigatorSearch<T> {

    /**
     * Matches a text that holds the search text, ignoring case; the user context is the search text
     * in lower case.
     */
    private static final TextMatcher CONTAINS = (userContext, text) -> text.toLowerCase(Locale.ROOT).contains((String) userContext);

    protected final JTable viewTable;
    private final NavigatorView<T> view;
    private final Class<T> type;
    private final PlaceholderTextField field = new PlaceholderTextField();
    private final JPanel component = new JPanel(new BorderLayout());

    public NavigatorSearch(NavigatorView<T> view, Class<T> type) {
        this.view = view;
        this.type = type;
        viewTable = new JTable(view.getTableModel());
        // search() casts this sorter to DefaultRowSorter, so createRowSorter must return one.
        viewTable.setRowSorter(view.createRowSorter());
        field.setPlaceholder("Filter");
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            // Attribute changes leave the text unchanged, so there is nothing to search again.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        component.add(new JScrollPane(viewTable), BorderLayout.CENTER);
        component.add(field, BorderLayout.SOUTH);
    }

    /**
     * The table in a scroll pane, with the search field.
     */
    public JComponent getComponent() {
        return component;
    }

    public JTable getTable() {
        return viewTable;
    }

    /**
     * Shows the rows whose element matches the search field; all of them while it is empty. A new
     * sorter of the view, as after the table's columns changed, is searched again through this.
     */
    @SuppressWarnings("unchecked")
    public void search() {
        // A sorter that is not a DefaultRowSorter throws ClassCastException here.
        DefaultRowSorter<?, Integer> sorter = (DefaultRowSorter<?, Integer>) viewTable.getRowSorter();
        String text = field.getText();
        if (text.isEmpty()) {
            // A null filter shows every row.
            sorter.setRowFilter(null);
        } else {
            // Lowered once per search, not once per row. Locale.ROOT keeps the match independent
            // of the default locale.
            Object userContext = text.toLowerCase(Locale.ROOT);
            sorter.setRowFilter(new RowFilter<Object, Integer>() {
                @Override
                public boolean include(Entry<?, ? extends Integer> entry) {
                    // The identifier is the model row, and column -1 gives the row's element, as
                    // NavigatorView requires.
                    Object element = viewTable.getModel().getValueAt(entry.getIdentifier(), -1);
                    // While a search is on, rows whose element is not of the view's type stay
                    // hidden.
                    return type.isInstance(element) && elementMatches(CONTAINS, userContext, element);
                }
            });
        }
    }

    /**
     * Selects the element's row alone and scrolls to it.
     *
     * @return false when the element is not shown
     */
    public boolean select(Object element) {
        int row = view.getModelRow(element);
        // A model row filtered out of view converts to -1, so a hidden element also returns false.
        int viewRow = row >= 0 ? viewTable.convertRowIndexToView(row) : -1;
        if (viewRow < 0) {
            return false;
        }
        viewTable.setRowSelectionInterval(viewRow, viewRow);
        viewTable.scrollRectToVisible(viewTable.getCellRect(viewRow, 0, true));
        return true;
    }

    /**
     * Whether the element matches the search.
     */
    protected abstract boolean elementMatches(TextMatcher filter, Object userContext, Object element);
}
