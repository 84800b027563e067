/*
 * Walks model nodes through the inherited visitAll and appends every Transaction and
 * EditableTransaction it is handed to one list. The caller may pass in that list, so results pile
 * up across collect calls.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the transactions found below the visited nodes into a list.
 */
public class TransactionCollector extends ModelVisitor {

    private final List<Transaction> transactions;

    public TransactionCollector() {
        this(new ArrayList<>());
    }

    /**
     * The list is kept as given, not copied, so the caller sees every addition.
     */
    public TransactionCollector(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public void collect(ModelNode... nodes) {
        visitAll(nodes);
    }

    @Override
    public void visit(Transaction node) {
        transactions.add(node);
    }

    @Override
    public void visit(EditableTransaction node) {
        transactions.add(node);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Transaction> getTransactions() {
        return transactions;
    }
}
