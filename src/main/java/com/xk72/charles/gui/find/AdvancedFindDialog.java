package com.xk72.charles.gui.find;

import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.PopupWindows;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.lib.ContentTypes;

import java.awt.Frame;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Finds text in the transactions of a session whose URL matches a path: in the URL, the headers and
 * the bodies. It lists each place the text was found; choosing one selects its transaction.
 */
public class AdvancedFindDialog extends JDialog {

    private final Session session;
    private final NodeSelectionListener selector;
    private final JTextField text = new JTextField(30);
    private final JTextField path = new JTextField(30);
    private final DefaultListModel<ModelNodeHit> hits = new DefaultListModel<>();
    private final JList<ModelNodeHit> hitList = new JList<>(hits);

    /**
     * @param selector told of the hit the user chooses
     */
    public AdvancedFindDialog(Frame owner, Session session, NodeSelectionListener selector) {
        super(owner, "Find", false);
        this.session = session;
        this.selector = selector;
        getContentPane().setLayout(FormUtils.dialogLayout());
        JPanel form = new JPanel(FormUtils.formLayout());
        form.add(new JLabel("Text:"));
        form.add(text, "growx");
        form.add(new JLabel("Path:"));
        form.add(path, "growx");
        getContentPane().add(form);
        JButton findButton = new JButton("Find");
        findButton.addActionListener(e -> find());
        getContentPane().add(findButton, "growx 0, right");
        hitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        hitList.setVisibleRowCount(12);
        hitList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && hitList.getSelectedValue() != null) {
                selector.select(hitList.getSelectedValue());
            }
        });
        getContentPane().add(new JScrollPane(hitList), "push, grow");
        getRootPane().setDefaultButton(findButton);
        PopupWindows.bindEscapeToDispose(this);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The URLs to search: "*" stands for any text, and a URL also covers what is below it, as
     * "http://example.com" covers "http://example.com/a". Empty searches all.
     */
    public void setPath(String path) {
        this.path.setText(path);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public DefaultListModel<ModelNodeHit> getHits() {
        return hits;
    }

    /**
     * Lists each place of the text, ignoring case, in the transactions under the path.
     */
    public void find() {
        // Each search replaces the last one's hits. An empty search text leaves the list empty.
        hits.clear();
        String term = text.getText();
        if (term.isEmpty()) {
            return;
        }
        StringBuilder regex = new StringBuilder();
        for (String part : path.getText().split("\\*", -1)) {
            regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
        }
        // The "(/.*)?" suffix lets a path also cover what is below it. Literal parts are quoted,
        // so dots and other regex characters in a URL match only themselves.
        Pattern pattern = Pattern.compile(path.getText().isEmpty() ? ".*" : regex + "(/.*)?");
        TransactionCollector collector = new TransactionCollector();
        // Collects every transaction of the session; the path then filters them by full URL.
        collector.collect(session);
        for (Transaction t : collector.getTransactions()) {
            if (pattern.matcher(t.toUrlString()).matches()) {
                find(t, ModelNodeHit.URL, t.toUrlString(), term);
                find(t, ModelNodeHit.REQUEST_HEADER, headerText(t.getRequestHeader()), term);
                find(t, ModelNodeHit.REQUEST_BODY, bodyText(t, true), term);
                find(t, ModelNodeHit.RESPONSE_HEADER, headerText(t.getResponseHeader()), term);
                find(t, ModelNodeHit.RESPONSE_BODY, bodyText(t, false), term);
            }
        }
    }

    private void find(Transaction t, int where, String s, String term) {
        // Steps one character at a time, so hits may overlap: "aa" is found twice in "aaa". A null
        // text gives no hits.
        for (int i = 0; s != null && i + term.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, term, 0, term.length())) {
                // The hit keeps the start and end offsets of the match in s, with s itself, for
                // showing it later.
                hits.addElement(new ModelNodeHit(t, where, i, i + term.length(), s));
            }
        }
    }

    /**
     * The header as the headers tab lays it out: the first line of HTTP/1, then each field, with two
     * characters after each part.
     */
    private static String headerText(Fields fields) {
        if (fields == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        // Http2Fields is left out, so HTTP/2 headers are listed as fields only, with no first
        // line.
        if (fields instanceof HttpFields && !(fields instanceof Http2Fields) && ((HttpFields) fields).getFirstLine() != null) {
            s.append(((HttpFields) fields).getFirstLine()).append("\r\n");
        }
        for (int i = 0; i < fields.getFieldCount(); i++) {
            s.append(fields.getFieldName(i)).append(": ").append(fields.getFieldValue(i)).append("\r\n");
        }
        return s.toString();
    }

    /**
     * The body as text in the charset of its header, its Content-Encoding undone where it can be.
     */
    private static String bodyText(Transaction t, boolean request) {
        byte[] body = request ? t.getRequestBody() : t.getResponseBody();
        // A missing body is not searched at all.
        if (body == null) {
            return null;
        }
        try {
            // If decoding fails, the body is searched as it was received.
            body = request ? t.getDecodedRequestBody() : t.getDecodedResponseBody();
        } catch (IOException e) {
            // searched as it is
        }
        return ContentTypes.decodeText(ContentTypes.getCharset(request ? t.getRequestHeader() : t.getResponseHeader()), body);
    }
}
