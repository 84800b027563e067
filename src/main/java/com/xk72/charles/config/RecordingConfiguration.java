package com.xk72.charles.config;

/**
 * Recording Settings: how many transactions a session list keeps, the oldest leaving first. The
 * property "maxTransactions" tells of a change.
 */
public class RecordingConfiguration extends AbstractConfiguration {

    /**
     * 0, and so no limit, until set.
     */
    private int maxTransactions;

    /**
     * 0 for no limit.
     */
    public int getMaxTransactions() {
        return maxTransactions;
    }

    public void setMaxTransactions(int maxTransactions) {
        int old = this.maxTransactions;
        this.maxTransactions = maxTransactions;
        // Fires only once a listener has been added, because changeSupport is null until then.
        if (changeSupport != null) {
            changeSupport.firePropertyChange("maxTransactions", old, maxTransactions);
        }
    }
}
