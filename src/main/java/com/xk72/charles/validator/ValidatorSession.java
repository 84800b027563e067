/*
 * Session that places each validator transaction under the path made for its source transaction.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.ModelVisitor;
import com.xk72.charles.model.Session;

public class ValidatorSession extends Session
{
    private static final long serialVersionUID = 1L;

    public void accept(ModelVisitor visitor)
    {
        visitor.visit(this);
    }

    public void addValidatorTransaction(ValidatorTransaction validatorTransaction)
    {
        makePathFor(validatorTransaction.getSource()).addChild(validatorTransaction);
    }
}
