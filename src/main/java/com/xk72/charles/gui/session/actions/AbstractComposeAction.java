/*
 * Builds a new request transaction from a URL, method, content type and protocol version, and adds
 * it to the session as an editable transaction. The static buildTransaction fills in default
 * values before it creates the request header fields. The instance method compose then wraps that
 * result, sets its "Select" property to true and hands it to the session passed to the
 * constructor.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;

public abstract class AbstractComposeAction extends AbstractAction {

    /**
     * A shared zero-length array, so every transaction built here starts with an empty request
     * body.
     */
    private static final byte[] EMPTY_BODY = new byte[0];
    private final Session session;

    public AbstractComposeAction(String name, Session session) {
        super(name);
        this.session = session;
    }

    public void compose(URL url, String method, String contentType, String protocolVersion) {
        final EditableTransaction et = new EditableTransaction(buildTransaction(url, method, contentType, protocolVersion));
        // The "Select" property is set before the transaction is added to the session, so it is
        // already present when the session receives it.
        et.putProperty("Select", Boolean.TRUE);
        this.session.addEditableTransaction(et);
    }

    public static Transaction buildTransaction(URL url, String method, String contentType, String protocolVersion) {
        Transaction transaction;
        HttpFields rf;

        transaction = new Transaction();
        transaction.setURL(url);
        // Falls back to "http" when setURL left no protocol. The next check falls back to "/" when
        // no file path was set.
        if (transaction.getProtocol() == null || transaction.getProtocol().isEmpty()) {
            transaction.setProtocol("http");
        }
        if (transaction.getFile() == null || transaction.getFile().isEmpty()) {
            transaction.setFile("/");
        }
        transaction.setStartTime(new Date());
        transaction.setMethod(method);

        // Only the exact string "HTTP/2.0" selects HTTP/2 fields. Null becomes "HTTP/1.1", and any
        // other value, such as "HTTP/1.0", is passed through unchanged.
        if ("HTTP/2.0".equals(protocolVersion)) {
            rf = new Http2Fields();
            transaction.setProtocolVersion("HTTP/2.0");
        } else {
            rf = new HttpFields();
            transaction.setProtocolVersion(protocolVersion == null ? "HTTP/1.1" : protocolVersion);
        }

        // The request line uses the transaction's protocol and file after the defaults above were
        // applied, not the raw URL, so the header agrees with the transaction.
        rf.setRequestFields(
                method,
                transaction.getProtocol(),
                url.getHost(),
                url.getPort(),
                transaction.getFile(),
                transaction.getProtocolVersion(),
                false);
        // URL.getPort() returns -1 when the URL has no explicit port, so the port is left out. For
        // example, host example.com with port 8080 gives "example.com:8080".
        rf.setHost(url.getHost() +
                (url.getPort() < 0 ? "" : (":" + url.getPort())));
        rf.setField(
                "User-Agent",
                "Charles/" + CharlesContext.getInstance().getVersionName());
        // Null and empty values add no Content-Type header. ComposeDialog passes null whenever its
        // content type box is disabled.
        if (contentType != null && !contentType.isEmpty()) {
            rf.setField("Content-Type", contentType);
        }
        transaction.setRequestHeader(rf);
        transaction.setRequestBody(EMPTY_BODY);
        return transaction;
    }
}
