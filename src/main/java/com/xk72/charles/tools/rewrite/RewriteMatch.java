/*
 * Carries the outcome of testing a rewrite rule: whether it matched and, when built from a
 * Matcher, that Matcher for reading groups. The shared MATCHED and NOT_MATCHED constants carry a
 * null Matcher.
 */
package com.xk72.charles.tools.rewrite;

import java.util.regex.Matcher;

final class RewriteMatch {
    public static final RewriteMatch MATCHED = new RewriteMatch(true, null);
    public static final RewriteMatch NOT_MATCHED = new RewriteMatch(false, null);
    private final boolean matched;
    private final Matcher matcher;

    RewriteMatch(Matcher matcher) {
        this(true, matcher);
    }

    private RewriteMatch(boolean matched, Matcher matcher) {
        this.matched = matched;
        this.matcher = matcher;
    }

    public final boolean isMatched() {
        return this.matched;
    }

    public final Matcher getMatcher() {
        return this.matcher;
    }
}
