/*
 * Tallies validation results over the model nodes it visits. Counters start at zero and build up
 * across collectNodes calls.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeListener;

public final class ValidationStatistics extends ModelNodeListener
{
    private int total;
    private int valid;
    private int invalid;
    private int complete;
    private int failed;
    private int warnings;
    private int errors;

    //

    public final void collectNodes(ModelNode[] nodes)
    {
        visitAll(nodes);
    }

    /**
     * Only complete transactions are split into failed, valid or invalid, and failed wins over
     * valid; for example, a complete transaction with both flags set counts as failed only.
     * Warning and error counts are added for every transaction, complete or not.
     */
    public final void visit(ValidatorTransaction transaction)
    {
        total++;
        if (transaction.isComplete()) {
            complete++;
            if (transaction.isFailed()) {
                failed++;
            }
            else if (transaction.isValid()) {
                valid++;
            }
            else {
                invalid++;
            }
        }
        warnings += transaction.getWarningCount();
        errors += transaction.getErrorCount();
    }

    //

    public final int getTotal()
    {
        return total;
    }

    public final int getComplete()
    {
        return complete;
    }

    public final int getValid()
    {
        return valid;
    }

    public final int getInvalid()
    {
        return invalid;
    }

    public final int getFailed()
    {
        return failed;
    }

    public final int getWarnings()
    {
        return warnings;
    }

    public final int getErrors()
    {
        return errors;
    }
}
