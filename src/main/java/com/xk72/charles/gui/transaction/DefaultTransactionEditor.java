/*
 * Builds a request editor panel and moves data both ways between it and a Transaction. display
 * fills the method, URL and version fields and a header table from the transaction, skipping
 * HTTP/2 pseudo-headers, and has every viewer show the transaction. isValid checks the typed
 * values and reports the first problem through CharlesContext.error. It then rewrites the
 * transaction's method, version, scheme, host, port, file and request header, and asks each viewer
 * to save. reset empties the fields and clears the viewers. The transaction field is the shared
 * state, and isValid accepts at once when it is null.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.helper.AddRemoveUpDownTableHelper;
import com.xk72.charles.gui.lib.table.AbstractRowsTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.ViewerOption;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Edits the request of a transaction: its method, URL and protocol version, its header fields in
 * a table, and its body in the editors of the first viewer. The other viewers show the rest of the
 * transaction, such as its response. isValid checks what was typed and writes it, with the edits of
 * each viewer's selected tab, into the transaction.
 */
public class DefaultTransactionEditor implements TransactionEditor {

    /**
     * One or more of the characters allowed in an HTTP token: letters, digits and !#$%&'*+-.^_`|~.
     * The hyphen is escaped so the class reads it as a literal, not a range.
     */
    private static final String TOKEN = "[!#$%&'*+\\-.^_`|~0-9A-Za-z]+";

    private final List<TransactionViewer> viewers;
    private final JTextField method = new JTextField(7);
    private final JTextField url = new JTextField(40);
    /**
     * The combo box is editable, so a version other than the three listed can be typed; isValid
     * only trims it.
     */
    private final JComboBox<String> version = new JComboBox<>(new String[] { "HTTP/1.0", "HTTP/1.1", "HTTP/2.0" });
    private final HeaderRows headers = new HeaderRows();
    private final JTable headerTable = new JTable(headers);
    private final JPanel panel = new JPanel(new BorderLayout());
    private Transaction transaction;

    /**
     * @param viewers the viewers of the transaction's sides, as AMFRPC.getCompatibleViewers gives
     * @param options the kinds of viewer a person can choose for a body
     * @param defaultViewer the viewer whose editors edit the body, shown under the header fields
     */
    public DefaultTransactionEditor(List<TransactionViewer> viewers, List<ViewerOption> options, TransactionViewer defaultViewer) {
        this.viewers = viewers;
        version.setEditable(true);
        TableUtils.styleTable(headerTable);
        // When focus leaves a cell its edit ends, so a value typed into the table is kept when the
        // user clicks elsewhere.
        TableUtils.enableEditStopOnFocusLost(headerTable);

        // In these columns the method and version keep their size, and the URL grows to fill the
        // width.
        JPanel line = new JPanel(new MigLayout("ins 0, fillx", "[][grow,fill][]"));
        line.add(method);
        line.add(url);
        line.add(version);
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(new JScrollPane(headerTable), BorderLayout.CENTER);
        headerPanel.add(AddRemoveUpDownTableHelper.createButtons(headerTable), BorderLayout.SOUTH);
        JPanel request = new JPanel(new BorderLayout());
        request.add(line, BorderLayout.NORTH);
        JSplitPane requestSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, headerPanel, defaultViewer.getComponent());
        // A weight of 0.4 gives the header table 40% of any extra height and the body editors 60%.
        requestSplit.setResizeWeight(0.4);
        request.add(requestSplit, BorderLayout.CENTER);
        // Each other viewer is stacked under everything built so far in a new split. With viewers
        // A (the default), B and C the result is split(split(request, B), C), so C ends up at the
        // bottom.
        Component shown = request;
        for (TransactionViewer viewer : viewers) {
            if (viewer != defaultViewer) {
                JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, shown, viewer.getComponent());
                split.setResizeWeight(0.5);
                shown = split;
            }
        }
        panel.add(shown, BorderLayout.CENTER);
    }

    @Override
    public Component getComponent() {
        return panel;
    }

    @Override
    public void display(Transaction transaction, int flags) {
        this.transaction = transaction;
        // Any open cell editor is closed before the rows are replaced.
        TableUtils.stopAllCellEditing(headerTable);
        method.setText(transaction.getMethod());
        url.setText(transaction.toUrlString());
        version.setSelectedItem(transaction.getProtocolVersion());
        List<String[]> rows = new ArrayList<>();
        Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, flags);
        // A null fields object leaves the table empty.
        for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
            // the pseudo-header fields of HTTP/2 come from the request line
            if (!fields.getFieldName(i).startsWith(":")) {
                rows.add(new String[] { fields.getFieldName(i), fields.getFieldValue(i) });
            }
        }
        headers.setRows(rows);
        // Every viewer in the list, including the default one if it is listed, gets the whole
        // transaction.
        for (TransactionViewer viewer : viewers) {
            viewer.display(transaction);
        }
    }

    /**
     * Refuses a URL without an http or https scheme or a host, a method or header name that is not
     * a token, and a header value with a line break.
     */
    @Override
    public boolean isValid() {
        Transaction t = transaction;
        if (t == null) {
            return true;
        }
        // Pending cell edits are committed first so the checks below see them.
        TableUtils.stopAllCellEditing(headerTable);
        URI uri;
        try {
            // Spaces around the URL are dropped before parsing. For example, a URL with scheme
            // https, host h, port 8443, path /a and query b=1 yields those parts separately below.
            uri = new URI(url.getText().trim());
        } catch (URISyntaxException e) {
            return refuse("The URL is not valid: " + e.getMessage());
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return refuse("The URL must start with http:// or https://");
        }
        // URI gives a null host when it can't parse a server part, for example a host name with an
        // underscore, so such URLs are refused here too.
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return refuse("The URL has no host: " + url.getText());
        }
        if (!method.getText().trim().matches(TOKEN)) {
            return refuse("The method is not valid: " + method.getText());
        }
        // Names must be tokens, so the empty name of a newly added row is refused.
        for (String[] row : headers.getRows()) {
            if (!row[0].matches(TOKEN)) {
                return refuse("The header name is not valid: '" + row[0] + "'");
            }
            // A value may be null or empty, but it must hold no CR or LF.
            if (row[1] != null && (row[1].indexOf('\r') >= 0 || row[1].indexOf('\n') >= 0)) {
                return refuse("The value of the header " + row[0] + " has a line break");
            }
        }
        String protocolVersion = String.valueOf(version.getSelectedItem()).trim();
        // Nothing is written to the transaction until every check above has passed.
        t.setMethod(method.getText().trim());
        t.setProtocolVersion(protocolVersion);
        t.setProtocol(uri.getScheme().toLowerCase());
        t.setHost(uri.getHost());
        // getPort returns -1 when the URL names no port, and that value is stored as it is.
        t.setPort(uri.getPort());
        // The file is the raw path plus any raw query, with / used for an empty path. No path and
        // query q=1 gives /?q=1, and path /a with no query gives /a. The raw forms keep
        // percent-escapes as typed.
        t.setFile(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                : uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        // Only the exact text HTTP/2.0 selects Http2Fields; any other version, listed or typed,
        // gets HttpFields.
        HttpFields fields = "HTTP/2.0".equals(protocolVersion) ? new Http2Fields() : new HttpFields();
        // The request-line values go in first, then the table rows are added in table order, with
        // a null value written as empty.
        fields.setRequestFields(t.getMethod(), t.getProtocol(), t.getHost(), t.getPort(), t.getFile(), protocolVersion, false);
        for (String[] row : headers.getRows()) {
            fields.addField(row[0], row[1] != null ? row[1] : "");
        }
        t.setRequestHeader(fields);
        // Viewers save in list order, and the first to return false stops the rest. By then the
        // request header has already been replaced.
        for (TransactionViewer viewer : viewers) {
            if (!viewer.save(false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the message through the context's error and returns false, so each check can end
     * with return refuse(...).
     */
    private static boolean refuse(String message) {
        CharlesContext.getInstance().error(message);
        return false;
    }

    @Override
    public void reset() {
        TableUtils.stopAllCellEditing(headerTable);
        // With no transaction, a later isValid accepts without checking anything.
        transaction = null;
        method.setText("");
        url.setText("");
        headers.setRows(new ArrayList<>());
        for (TransactionViewer viewer : viewers) {
            viewer.clear();
        }
    }

    /**
     * The header fields, a name and a value in each row.
     */
    static final class HeaderRows extends AbstractRowsTableModel<String[]> {

        private static final long serialVersionUID = 1L;

        HeaderRows() {
            super(new ArrayList<>());
        }

        /**
         * Replaces the inherited rows field with the given list itself and tells the table that
         * all its data changed.
         */
        void setRows(List<String[]> rows) {
            this.rows = rows;
            fireTableDataChanged();
        }

        @Override
        public String[] newRow() {
            // A new row starts with an empty name and value, which isValid refuses until a name is
            // typed.
            return new String[] { "", "" };
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        @Override
        public Object getValueAt(int row, int column) {
            return getRowAt(row)[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Edits go straight into the row array, the same array isValid reads.
            getRowAt(row)[column] = (String) value;
        }
    }
}
