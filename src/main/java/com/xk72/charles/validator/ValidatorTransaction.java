/*
 * Model node holding the outcome of validating one captured transaction, the source. Time,
 * location, size and string values are all taken from the source, so the source must be set before
 * any of them is called. Flags, counts, message lists and the exception are stored as given by the
 * setters, and only setComplete notifies model listeners.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelVisitor;
import com.xk72.charles.model.SourcedTransaction;
import com.xk72.charles.model.TimedLocatable;
import com.xk72.charles.model.Transaction;
import com.xk72.common.net.Location;

import java.util.Date;
import java.util.List;

public class ValidatorTransaction extends ModelNode implements SourcedTransaction, TimedLocatable
{
    private static final long serialVersionUID = -4963229498298035126L;

    /**
     * Null after the no-argument constructor until setSource is called; every delegating method
     * dereferences it.
     */
    private Transaction source;
    private boolean valid;
    private boolean complete;
    private boolean failed;
    /**
     * Set on their own and not derived from the warnings and errors lists.
     */
    private int warningCount;
    private int errorCount;
    private List<ValidatorMessage> warnings;
    private List<ValidatorMessage> errors;
    private Exception exception;
    /**
     * Kept as given by the constructor or setType.
     */
    private String type;

    public ValidatorTransaction()
    {
        super();
    }

    public ValidatorTransaction(Transaction source, String type)
    {
        super();
        this.source = source;
        this.type = type;
    }

    // model visitor

    public void accept(ModelVisitor visitor)
    {
        visitor.visit(this);
    }

    //

    public Transaction getSource()
    {
        return source;
    }

    public void setSource(Transaction source)
    {
        this.source = source;
    }

    //

    public String toString()
    {
        return source.toString();
    }

    public String toUrlString()
    {
        return source.toUrlString();
    }

    public Date getEndTime()
    {
        return source.getEndTime();
    }

    public Date getStartTime()
    {
        return source.getStartTime();
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void setComplete(boolean complete)
    {
        // Listeners are told after the field changes, so a listener that reads isComplete sees the
        // new value.
        this.complete = complete;

        // ensure an event that changes our status is delivered
        fireModelListenerModelChanged(new ModelEvent(this));
    }

    public boolean isFailed()
    {
        return failed;
    }

    public void setFailed(boolean failed)
    {
        // Unlike setComplete, this setter and the others below fire no model event.
        this.failed = failed;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public int getWarningCount()
    {
        return warningCount;
    }

    public void setWarningCount(int warningCount)
    {
        this.warningCount = warningCount;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount(int errorCount)
    {
        this.errorCount = errorCount;
    }

    public List<ValidatorMessage> getWarnings()
    {
        return warnings;
    }

    public void setWarnings(List<ValidatorMessage> warnings)
    {
        this.warnings = warnings;
    }

    public List<ValidatorMessage> getErrors()
    {
        return errors;
    }

    public void setErrors(List<ValidatorMessage> errors)
    {
        this.errors = errors;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Location toLocation()
    {
        return this.getSource().toLocation();
    }

    public Date getEarliestStartTime()
    {
        return this.getSource().getEarliestStartTime();
    }

    public Date getLatestTime()
    {
        return this.getSource().getLatestTime();
    }

    public long getTotalRequestSize()
    {
        return this.getSource().getTotalRequestSize();
    }

    public long getTotalResponseSize()
    {
        return this.getSource().getTotalResponseSize();
    }

    public long getTotalSize()
    {
        return this.getSource().getTotalSize();
    }

    public long getHandshakeSize()
    {
        return this.getSource().getHandshakeSize();
    }

    public long getDuration()
    {
        return this.getSource().getDuration();
    }
}
