package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.spi.AbstractEnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the rewrite tool: its rule sets, and whether it logs what the rules do.
 */
@XStreamAlias("rewriteConfiguration")
public class RewriteConfiguration extends AbstractEnabledToolConfiguration {

    /**
     * The list is stored and returned as is, not copied, so changes through either reference are
     * shared.
     */
    private List<RewriteSet> sets = new ArrayList<>();
    private boolean debugging;

    public List<RewriteSet> getSets() {
        return sets;
    }

    public void setSets(List<RewriteSet> sets) {
        this.sets = sets;
    }

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }
}
