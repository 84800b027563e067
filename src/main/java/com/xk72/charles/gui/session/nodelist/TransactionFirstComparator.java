/*
 * Orders list nodes with AMFRPC.compareTimedLocatables, and on a tie places a Transaction before a
 * non-transaction. Each argument must be both a ModelNode and a TimedLocatable, otherwise the
 * casts throw ClassCastException.
 */
package com.xk72.charles.gui.session.nodelist;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TimedLocatable;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

public final class TransactionFirstComparator implements Comparator {

    public final int compare(Object obj1, Object obj2) {

        ModelNode n1 = (ModelNode) obj1;
        ModelNode n2 = (ModelNode) obj2;
        int result = AMFRPC.compareTimedLocatables((TimedLocatable) n1, (TimedLocatable) n2);
        if (result != 0) {
            return result;
        } else {

            // On a tie, transactions come before other nodes
            if (n1 instanceof Transaction) {
                // For example, a tie between a transaction and another node gives -1. Two
                // transactions, or two non-transactions, give 0.
                return n2 instanceof Transaction ? 0 : -1;
            } else {
                return n2 instanceof Transaction ? 1 : 0;
            }
        }
    }


}
