package com.xk72.proxy;

import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A transaction while it passes through the proxy. The proxy fills it in as the exchange
 * progresses; a recording session holds it as a Transaction.
 */
public class ProxyEvent extends Transaction {

    private static final long serialVersionUID = 1L;

    /**
     * -1 until set. The remote side of a CONNECT uses this port when the request named no port of
     * its own.
     */
    private int defaultPort = -1;
    private boolean clientKeptAlive;
    private int clientSslDuration;
    /**
     * Transient fields are not written with a recorded session.
     */
    private final transient Map<Object, Object> attributes = new HashMap<>();
    private transient byte[] receivingBuffer;
    private transient int receivingBufferLength;
    private transient boolean bufferRequestBody;
    private transient boolean bufferResponseBody;
    private transient boolean wantResponseBodyDecoded;
    private transient String abortReason;
    private List<String> tags;

    public ProxyEvent(com.xk72.proxy.core.ProxyServer server) {
        // Every event starts at REQUEST; ProxyServer moves the status on only forward.
        setStatus(ProxyEventStatus.REQUEST);
    }

    public void initWithClientConnection(Connection connection, ClientConnection client) {
        setClientAddress(client.getAddress());
        setClientPort(client.getPort());
    }

    /**
     * Starts the next transaction on the same client connection as the previous one.
     */
    public void initWithTransaction(Connection connection, ProxyEvent previous) {
        // Both transactions arrive on one client socket, so the address and port are the same.
        setClientAddress(previous.getClientAddress());
        setClientPort(previous.getClientPort());
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    /**
     * Sets the path and the query from the file part of a URL.
     */
    public void setFile(String file) {
        // Only the first '?' splits: "/a?b?c" gives path "/a" and query "b?c". With no '?' the
        // query is null; with "/a?" it is empty.
        int q = file.indexOf('?');
        setPath(q >= 0 ? file.substring(0, q) : file);
        setQuery(q >= 0 ? file.substring(q + 1) : null);
    }

    public void setClientKeptAlive(boolean clientKeptAlive) {
        this.clientKeptAlive = clientKeptAlive;
    }

    public int getClientSslDuration() {
        return clientSslDuration;
    }

    public void setClientSslDuration(int clientSslDuration) {
        this.clientSslDuration = clientSslDuration;
    }

    public void setSslInfo(ProxyEvent other) {
        setSslProtocol(other.getSslProtocol());
        setCipherSuite(other.getCipherSuite());
        setAlpnProtocol(other.getAlpnProtocol());
    }

    public void setTransactionEndIfUnset(Date end) {
        // The first end time recorded is kept.
        if (getEndTime() == null) {
            setEndTime(end);
        }
    }

    /**
     * Attributes live in a plain HashMap, so every access goes through the event's lock.
     */
    public synchronized Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public synchronized void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    /**
     * Adds a value to the list kept under the key; a list of notes becomes the transaction's
     * notes.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addToListAttribute(String key, String value) {
        ((List<String>) attributes.computeIfAbsent(key, k -> new ArrayList<String>())).add(value);
        // Only the notes key is mirrored. The whole list is joined again on each add, so ["a",
        // "b"] becomes "a\nb".
        if (key.equals("com.xk72.charles.NOTES")) {
            setNotes(String.join("\n", (List<String>) attributes.get(key)));
        }
    }

    public void setReceivingBuffer(byte[] receivingBuffer) {
        this.receivingBuffer = receivingBuffer;
    }

    /**
     * The body that has just arrived, as the listeners of receivedRequest and receivedResponse see
     * it; what a listener puts here is what the proxy passes on.
     */
    public byte[] getReceivingBuffer() {
        return receivingBuffer;
    }

    public void setReceivingBufferLength(int receivingBufferLength) {
        this.receivingBufferLength = receivingBufferLength;
    }

    public int getReceivingBufferLength() {
        return receivingBufferLength;
    }

    /**
     * Asks for the whole request body before the request goes on, so listeners may change it. The
     * HTTP/1 relay reads every request body whole before sending it anyway.
     */
    public void setBufferRequestBody() {
        // These flags only ever turn on; nothing here clears them.
        bufferRequestBody = true;
    }

    public boolean isBufferRequestBody() {
        return bufferRequestBody;
    }

    /**
     * Asks for the whole response body before any of it goes to the client, so listeners may change
     * it.
     */
    public void setBufferResponseBody() {
        bufferResponseBody = true;
    }

    public boolean isBufferResponseBody() {
        return bufferResponseBody;
    }

    /**
     * Asks for a buffered response body with its Content-Encoding undone; the client then gets it
     * that way.
     */
    public void setWantResponseBodyDecoded() {
        wantResponseBodyDecoded = true;
    }

    public boolean isWantResponseBodyDecoded() {
        return wantResponseBodyDecoded;
    }

    /**
     * Stops the transaction before its request goes to the remote; the client gets no response.
     */
    public void abort(String reason) {
        // Only the reason is recorded. Nothing here clears it, so the stop cannot be undone.
        abortReason = reason;
    }

    /**
     * Why the transaction was stopped, or null while it goes on.
     */
    public String getAbortReason() {
        return abortReason;
    }

    /**
     * Marks the transaction as changed by the named tool.
     */
    public synchronized void addTag(String tag) {
        // The list is made on the first tag, so events that are never tagged hold none.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        // A repeated tag is ignored and keeps its first place.
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    /**
     * The names of the tools that changed the transaction, in the order they did.
     */
    public synchronized List<String> getTags() {
        // Callers get a copy, so they can neither change the tags nor see later ones without the
        // lock.
        return tags != null ? new ArrayList<>(tags) : new ArrayList<>();
    }

    /**
     * Tells the model's listeners that this transaction has changed.
     */
    public void fireChanged() {
        fireModelListenerModelChanged(new com.xk72.charles.model.ModelEvent(this));
    }
}
