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

    private int defaultPort = -1;
    private boolean clientKeptAlive;
    private int clientSslDuration;
    private final transient Map<Object, Object> attributes = new HashMap<>();
    private transient byte[] receivingBuffer;
    private transient int receivingBufferLength;

    public ProxyEvent(com.xk72.proxy.DnjX.tQIC server) {
        setStatus(ProxyEventStatus.REQUEST);
    }

    public void initWithClientConnection(Connection connection, lPkz client) {
        setClientAddress(client.getAddress());
        setClientPort(client.getPort());
    }

    /**
     * Starts the next transaction on the same client connection as the previous one.
     */
    public void initWithTransaction(Connection connection, ProxyEvent previous) {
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
        if (getEndTime() == null) {
            setEndTime(end);
        }
    }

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
        if (key.equals("com.xk72.charles.NOTES")) {
            setNotes(String.join("\n", (List<String>) attributes.get(key)));
        }
    }

    public void setReceivingBuffer(byte[] receivingBuffer) {
        this.receivingBuffer = receivingBuffer;
    }

    public void setReceivingBufferLength(int receivingBufferLength) {
        this.receivingBufferLength = receivingBufferLength;
    }

    /**
     * Tells the model's listeners that this transaction has changed.
     */
    public void fireChanged() {
        fireModelListenerModelChanged(new com.xk72.charles.model.ModelEvent(this));
    }
}
