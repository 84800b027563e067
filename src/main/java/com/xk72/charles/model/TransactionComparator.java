package com.xk72.charles.model;

import java.util.Comparator;

/**
 * Orders transactions by start time; those with no start time come first.
 */
public class TransactionComparator implements Comparator<Transaction> {

    @Override
    public int compare(Transaction t1, Transaction t2) {
        // The order is whatever EarliestStartTimeComparator gives.
        return new EarliestStartTimeComparator().compare(t1, t2);
    }
}
