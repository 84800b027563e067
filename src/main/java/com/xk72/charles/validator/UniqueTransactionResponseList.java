/*
 * Keeps a list of transactions with no duplicate responses. A transaction counts as a duplicate if
 * it is already in the list, or if a listed one has the same response size and an equal decoded
 * body, or both bodies are null. Every add path goes through contains.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UniqueTransactionResponseList extends ArrayList<Transaction>
{
    private static final long serialVersionUID = 1L;

    //

    public UniqueTransactionResponseList()
    {
        super();
    }

    /**
     * Goes through addAll, so duplicates within the given list are dropped as well.
     */
    public UniqueTransactionResponseList(List<Transaction> transactions)
    {
        this();
        addAll(transactions);
    }

    public boolean contains(Object o)
    {
        if (super.contains(o)) {
            return true;
        }

        // do our special lookup
        if (o instanceof Transaction) {
            Transaction testTransaction = (Transaction) o;
            long testResponseSize = testTransaction.getResponseSize();
            // The test body is decoded only once some size matches; for example, with listed sizes
            // 10 and 20 and a test size of 20, only the size-20 entry's body is decoded.
            String testResponseBody = null;

            for (Transaction transaction : this) {
                if (transaction.getResponseSize() == testResponseSize) {

                    if (testResponseBody == null) {
                        testResponseBody = testTransaction.getDecodedResponseBodyAsString();
                    }

                    final String responseBody = transaction.getDecodedResponseBodyAsString();
                    // Two null decoded bodies of equal size count as the same response.
                    if (testResponseBody == null && responseBody == null) {
                        return true;
                    }

                    if (testResponseBody != null && responseBody != null && testResponseBody.equals(responseBody)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean add(Transaction transaction)
    {
        if (contains(transaction)) {
            return false;
        }
        else {
            return super.add(transaction);
        }
    }

    /**
     * Adds one at a time so each item is checked against the ones already added; returns true if
     * at least one was added.
     */
    public boolean addAll(Collection<? extends Transaction> collection)
    {
        boolean anyAdded = false;
        for (Transaction transaction : collection) {
            if (add(transaction)) {
                anyAdded = true;
            }
        }
        return anyAdded;
    }
}
