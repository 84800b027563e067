package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One rewrite rule: what it changes (its type), in requests or responses, what it matches and what
 * it puts in place of the match.
 * <p>
 * The match is a header or query parameter name (matchHeader) and a value (matchValue): plain text or
 * a regular expression, an empty one matching anything. Names must match whole; a value matches
 * where it is found in the value, or only whole with matchWholeValue. The new name (newHeader)
 * replaces the name when given; the new value (newValue) replaces the first match, or every one with
 * replaceAll, or the whole value when the match is empty or must be whole. In a regular expression's
 * replacement $1 stands for its first group.
 */
@XStreamAlias("rewriteRule")
public class RewriteRule implements Cloneable {

    /**
     * Rule types are stored in saved settings and index TYPE_NAMES at value less one. Keep them 1
     * to 11 and in step with that array.
     */
    public static final int ADD_HEADER = 1;
    public static final int MODIFY_HEADER = 2;
    public static final int REMOVE_HEADER = 3;
    public static final int HOST = 4;
    public static final int PATH = 5;
    public static final int URL = 6;
    public static final int BODY = 7;
    public static final int ADD_QUERY_PARAM = 8;
    public static final int MODIFY_QUERY_PARAM = 9;
    public static final int REMOVE_QUERY_PARAM = 10;
    public static final int RESPONSE_STATUS = 11;

    /**
     * The names of the types, by type less one; the rule panel lists them in this order.
     */
    static final String[] TYPE_NAMES = { "Add Header", "Modify Header", "Remove Header", "Host", "Path", "URL", "Body", "Add Query Param",
            "Modify Query Param", "Remove Query Param", "Response Status" };

    private boolean active;
    /**
     * A new rule is an inactive Add Header that matches neither requests nor responses.
     */
    private int ruleType = ADD_HEADER;
    private boolean matchRequest;
    private boolean matchResponse;
    /**
     * The defaults are empty strings, not null. CompiledRule calls isEmpty on newHeader and
     * newValue without a null check.
     */
    private String matchHeader = "";
    private String matchValue = "";
    private boolean matchHeaderRegex;
    private boolean matchValueRegex;
    private boolean matchWholeValue;
    private boolean caseSensitive;
    private String newHeader = "";
    private String newValue = "";
    private boolean replaceAll;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isMatchRequest() {
        return matchRequest;
    }

    public void setMatchRequest(boolean matchRequest) {
        this.matchRequest = matchRequest;
    }

    public boolean isMatchResponse() {
        return matchResponse;
    }

    public void setMatchResponse(boolean matchResponse) {
        this.matchResponse = matchResponse;
    }

    public String getMatchHeader() {
        return matchHeader;
    }

    public void setMatchHeader(String matchHeader) {
        this.matchHeader = matchHeader;
    }

    public String getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(String matchValue) {
        this.matchValue = matchValue;
    }

    public boolean isMatchHeaderRegex() {
        return matchHeaderRegex;
    }

    public void setMatchHeaderRegex(boolean matchHeaderRegex) {
        this.matchHeaderRegex = matchHeaderRegex;
    }

    public boolean isMatchValueRegex() {
        return matchValueRegex;
    }

    public void setMatchValueRegex(boolean matchValueRegex) {
        this.matchValueRegex = matchValueRegex;
    }

    public boolean isMatchWholeValue() {
        return matchWholeValue;
    }

    public void setMatchWholeValue(boolean matchWholeValue) {
        this.matchWholeValue = matchWholeValue;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public String getNewHeader() {
        return newHeader;
    }

    public void setNewHeader(String newHeader) {
        this.newHeader = newHeader;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public boolean isReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(boolean replaceAll) {
        this.replaceAll = replaceAll;
    }

    public String getRuleTypeDescription() {
        // Types out of range, such as 0, show as "Unknown" rather than throwing.
        return ruleType >= 1 && ruleType <= TYPE_NAMES.length ? TYPE_NAMES[ruleType - 1] : "Unknown";
    }

    /**
     * What the rule matches and what it puts in its place, as "name: value -> name: value".
     */
    public String getMatchAndNewDescription() {
        String match = describe(matchHeader, matchValue);
        String replacement = describe(newHeader, newValue);
        // An empty match shows as "*". Name "Accept" with no value and new value "json" gives
        // "Accept -> json".
        return (match.isEmpty() ? "*" : match) + (replacement.isEmpty() ? "" : " -> " + replacement);
    }

    private static String describe(String name, String value) {
        boolean hasName = name != null && !name.isEmpty();
        boolean hasValue = value != null && !value.isEmpty();
        return hasName && hasValue ? name + ": " + value : hasName ? name : hasValue ? value : "";
    }

    @Override
    public RewriteRule clone() {
        try {
            // A shallow copy is enough, because every field is a primitive or an immutable String.
            return (RewriteRule) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
