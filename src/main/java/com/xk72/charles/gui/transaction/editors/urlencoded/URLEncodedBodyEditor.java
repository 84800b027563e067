/*
 * Form tab that shows a URL-encoded POST body as an editable name/value table and writes the edits
 * back. createViewer decodes the body, parses it with the charset from the headers, and binds a
 * table model over the resulting form. saveEdits commits any open cell edit, serialises the form
 * into the body, and resets Content-Type. The transaction and index stored by createViewer are the
 * target of saveEdits. clearView drops the transaction, so a later save writes nothing.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.helper.AddRemoveUpDownTableHelper;
import com.xk72.charles.gui.lib.table.MemoryJTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.lib.URLEncodedForm;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public class URLEncodedBodyEditor extends com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer {

    private final JPanel panel = new JPanel();
    private final JTable table;

    private Transaction transaction;
    private int index;
    private URLEncodedForm parser;


    public URLEncodedBodyEditor() {
        panel.setLayout(new BorderLayout());
        // The base class's tab component fills the centre, with the add, remove and reorder
        // buttons for the table added beneath it.
        panel.add(super.getTabComponent(), BorderLayout.CENTER);

        // Column widths are fitted to content whenever the table lays out its columns; the string
        // names where column state is kept.
        table = new MemoryJTable("URLEncodedBodyEditor.TABLE_COLUMN_STATES") {

            protected void layoutColumns() {
                TableUtils.fitColumnWidths(this);
            }
        };

        TableUtils.enableEditStopOnFocusLost(table);
        TableUtils.styleTable(table);

        final JPanel westPanel = AddRemoveUpDownTableHelper.createButtons(table);
        panel.add(westPanel, BorderLayout.SOUTH);
    }

    public final JComponent getTabComponent() {
        return panel;
    }

    public final String getTitle() {
        return "Form";
    }

    public final boolean canView(final Transaction transaction, final int index) {
        // Only POST bodies whose content type is absent or form-urlencoded are supported
        if (transaction.getMethod() != null && transaction.getMethod().equalsIgnoreCase("POST")) {
            Fields fields = AbstractTransactionViewer.getHeaderFields(transaction, index);
            if (fields != null) {
                String s = com.xk72.proxy.lib.ContentTypes.getMimeType(fields);
                // Example: a POST with "text/plain" returns false, while one with no headers or no
                // MIME type returns true; non-POST or null methods always return false.
                if (s != null && !s.equals("application/x-www-form-urlencoded") && !s.equals("application/x-www-urlencoded")) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    public final ViewContent createViewer(Transaction transaction, int index) {
        this.transaction = transaction;
        this.index = index;
        final Fields fields = AbstractTransactionViewer.getHeaderFields(transaction, index);
        final byte[] data = getDecodedBody(transaction, index);
        final String dataStr;
        if (data != null) {
            // The bytes become a String with the platform default charset, while the header
            // charset goes to the form parser.
            dataStr = new String(data);
        } else {
            // A missing body becomes an empty form, so the table opens with no rows.
            dataStr = "";
        }
        parser = new URLEncodedForm(dataStr, com.xk72.proxy.lib.ContentTypes.getCharset(fields));
        table.setModel(new EditableURLEncodedParserTableModel(parser));
        return new ViewContent(table);
    }

    public final void clearView() {
        super.clearView();
        transaction = null;
    }

    /**
     * Writes the edited form fields back to the transaction body and sets the Content-Type header.
     */
    public final boolean saveEdits(boolean supressErrors) {
        if (super.saveEdits(supressErrors)) {
            // Commits an open cell edit first, so text still being typed is included in what is
            // serialised.
            TableUtils.stopAllCellEditing(table);
            if (transaction != null) {
                byte[] data;
                String parserStr = parser.toString();
                // An empty form gives "", and the body is then set to null rather than to an empty
                // array.
                if (parserStr.length() > 0) {
                    data = parserStr.getBytes();
                } else {
                    data = null;
                }
                setBody(transaction, index, data);
                final Fields fields = AbstractTransactionViewer.getHeaderFields(transaction, index);
                // A side without a header object has no Content-Type to set.
                if (fields != null) {
                    // Removing before adding leaves a single Content-Type, replacing any earlier
                    // value, including the "application/x-www-urlencoded" variant accepted by
                    // canView.
                    fields.removeField("Content-Type");
                    fields.addField("Content-Type", "application/x-www-form-urlencoded");
                }
            }
            // Also returned when there is no transaction and nothing was written.
            return true;
        } else {
            return false;
        }
    }
}
