package com.xk72.charles.model;

/**
 * A transaction that the user composes or edits before it is sent.
 */
public class EditableTransaction extends Transaction {

    private static final long serialVersionUID = 1L;

    /**
     * The request header Fields and body array are the source's own objects, not copies. Changes
     * made inside them show in the source too.
     */
    private final Transaction source;

    /**
     * A transaction to edit that starts as the request of the source.
     */
    public EditableTransaction(Transaction source) {
        this.source = source;
        setMethod(source.getMethod());
        setProtocolVersion(source.getProtocolVersion());
        setProtocol(source.getProtocol());
        setHost(source.getHost());
        setPort(source.getPort());
        setPath(source.getPath());
        setQuery(source.getQuery());
        // Only the start time is taken. The other times, the status and the response stay unset
        // until the transaction is sent.
        setStartTime(source.getStartTime());
        setRequestHeader(source.getRequestHeader());
        setRequestBody(source.getRequestBody());
    }

    /**
     * The transaction that this one was made from.
     */
    public Transaction getSource() {
        return source;
    }

    /**
     * The transaction that is edited and sent: this one.
     */
    public Transaction getTransaction() {
        return this;
    }

    /**
     * Makes the request that of the transaction, and drops the response and its times.
     */
    public void setTransaction(Transaction transaction) {
        // The start time is kept, not taken from the given transaction.
        setMethod(transaction.getMethod());
        setProtocolVersion(transaction.getProtocolVersion());
        setProtocol(transaction.getProtocol());
        setHost(transaction.getHost());
        setPort(transaction.getPort());
        setPath(transaction.getPath());
        setQuery(transaction.getQuery());
        setRequestHeader(transaction.getRequestHeader());
        setRequestBody(transaction.getRequestBody());
        // The request size is copied with the body, so getTotalRequestSize matches the new
        // request.
        setRequestSize(transaction.getRequestSize());
        setStatus(null);
        setException(null);
        setResponseHeader(null);
        setResponseBody(null);
        setResponseSize(0);
        setRequestBeginTime(null);
        setRequestCompleteTime(null);
        setResponseBeginTime(null);
        setEndTime(null);
        // Listeners are told once, after every field has been set, so they never see a half-copied
        // request.
        fireChanged();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visit(this);
    }
}
