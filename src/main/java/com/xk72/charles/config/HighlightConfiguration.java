/*
 * Keeps the highlight rules that XStream reads and writes under these aliases. getRules returns
 * the live list, so callers add and remove rules on it directly.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * Highlight settings: rules that colour the rows of matching hosts.
 */
@XStreamAlias("highlightConfiguration")
public class HighlightConfiguration implements Configuration {

    private List<HighlightRule> rules = new ArrayList<>();

    public List<HighlightRule> getRules() {
        return rules;
    }

    /**
     * A host pattern ('*' for any characters, case ignored) and a colour as RGB.
     */
    @XStreamAlias("highlightRule")
    public static class HighlightRule {
        private boolean enabled = true;
        private String host;
        private int rgb;

        public HighlightRule() {
        }

        public HighlightRule(String host, int rgb) {
            this.host = host;
            this.rgb = rgb;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getRgb() {
            return rgb;
        }

        public void setRgb(int rgb) {
            this.rgb = rgb;
        }

        /**
         * Builds a regex by quoting the lower-cased pattern whole and closing the quote around
         * each '*', so any other regex character stays literal. For example, "*.example.com"
         * becomes \Q\E.*\Q.example.com\E, which matches "api.Example.com" but not "example.com". A
         * disabled rule, or a null on either side, matches nothing.
         */
        public boolean matches(String host) {
            return enabled && host != null && this.host != null
                    && host.toLowerCase().matches(("\\Q" + this.host.toLowerCase() + "\\E").replace("*", "\\E.*\\Q"));
        }
    }
}
