/*
 * Applies one RewriteRule to a transaction, with the rule's name and value patterns compiled once
 * when the object is made. Each entry point (rewriteUrl, rewriteHeaders, rewriteText) matches the
 * value through matchValue, which keeps the Matcher in a RewriteMatch. replace then turns that
 * matcher and the rule's new value into the changed text. Header and query rules copy their fields
 * into a list of name/value pairs, let rewrite change or remove the matching pairs, and write the
 * list back. Each change is logged through changed while the owning filter's debugging flag is
 * set.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A rewrite rule with its patterns compiled, ready to act on a transaction.
 */
final class CompiledRule {
    private final RewriteFilter filter;
    private final RewriteRule rule;
    private final Pattern namePattern;
    private final Pattern valuePattern;

    /**
     * @throws PatternSyntaxException if a regular expression of the rule is not valid
     */
    CompiledRule(RewriteFilter filter, RewriteRule rule) {
        this.filter = filter;
        this.rule = rule;
        // Names are always compiled case-insensitive; only the value pattern follows the rule's
        // case-sensitivity setting.
        this.namePattern = compile(rule.getMatchHeader(), rule.isMatchHeaderRegex(), false);
        this.valuePattern = compile(rule.getMatchValue(), rule.isMatchValueRegex(), rule.isCaseSensitive());
    }

    private static Pattern compile(String text, boolean regex, boolean caseSensitive) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Plain text is quoted so that characters such as '.' match only themselves. For example,
        // "a.b" then matches "a.b" but not "axb".
        return Pattern.compile(regex ? text : Pattern.quote(text), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    private boolean matchesName(String name) {
        // Without a name pattern every name matches, even null. Otherwise a null name never
        // matches, and the name must match whole.
        return namePattern == null || name != null && namePattern.matcher(name).matches();
    }

    private RewriteMatch matchValue(String value) {
        if (valuePattern == null) {
            // An empty match value matches any value, null included. replace returns the whole new
            // value for a match that carries no matcher.
            return RewriteMatch.MATCHED;
        }
        if (value == null) {
            return RewriteMatch.NOT_MATCHED;
        }
        Matcher matcher = valuePattern.matcher(value);
        // Whole-value rules use matches(), the others find(). The matcher keeps that match's
        // state, which appendReplacement in replace needs.
        return (rule.isMatchWholeValue() ? matcher.matches() : matcher.find()) ? new RewriteMatch(matcher) : RewriteMatch.NOT_MATCHED;
    }

    /**
     * The value with the new value in place of the match.
     */
    private String replace(RewriteMatch match, String value, String newValue) {
        Matcher matcher = match.getMatcher();
        if (matcher == null) {
            return newValue;
        }
        // Only regex rules keep $ and \ meaningful, so $1 inserts the first group. For plain text
        // the new value is quoted and taken literally.
        String replacement = rule.isMatchValueRegex() ? newValue : Matcher.quoteReplacement(newValue);
        if (rule.isMatchWholeValue()) {
            // matches() covered the whole value, so appending the single replacement already gives
            // the entire result and no tail is left.
            StringBuffer result = new StringBuffer();
            matcher.appendReplacement(result, replacement);
            return result.toString();
        }
        // Worked case: value "a-a", match "a", new value "b". replaceFirst gives "b-a"; replaceAll
        // gives "b-b".
        return rule.isReplaceAll() ? matcher.replaceAll(replacement) : matcher.replaceFirst(replacement);
    }

    private void changed(ProxyEvent event, String what, String from, String to) {
        if (filter.debugging) {
            RewriteFilter.LOGGER.info(event + "\tChanged " + what + ": " + from + " -> " + to + "\t" + this);
        }
    }

    /**
     * Applies a host, path, URL or query parameter rule to the URL of the event.
     *
     * @return whether the rule matched
     */
    boolean rewriteUrl(ProxyEvent event) {
        // Taken before any change; it serves as the text for the URL match and as the "from" of
        // the log line.
        String before = event.toUrlString();
        RewriteMatch match;
        switch (rule.getRuleType()) {
            case RewriteRule.HOST:
                if (!(match = matchValue(event.getHost())).isMatched()) {
                    return false;
                }
                String host = replace(match, event.getHost(), rule.getNewValue());
                // A port in the new host is split off. The check against ']' leaves the colons of
                // a bracketed IPv6 address alone. For example, "example.com:8080" sets port 8080
                // and host "example.com", while in "[::1]" the last colon (3) lies before ']' (4),
                // so it stays whole. A non-numeric port throws NumberFormatException.
                int colon = host.lastIndexOf(':');
                if (colon > host.lastIndexOf(']')) {
                    event.setPort(Integer.parseInt(host.substring(colon + 1)));
                    host = host.substring(0, colon);
                }
                event.setHost(host);
                break;
            case RewriteRule.PATH:
                if (!(match = matchValue(event.getPath())).isMatched()) {
                    return false;
                }
                event.setPath(replace(match, event.getPath(), rule.getNewValue()));
                break;
            case RewriteRule.URL:
                if (!(match = matchValue(before)).isMatched()) {
                    return false;
                }
                // The whole URL is rebuilt from the new text. URI.create throws
                // IllegalArgumentException on bad syntax, a missing port becomes -1, and an empty
                // path becomes "/".
                URI url = URI.create(replace(match, before, rule.getNewValue()));
                event.setProtocol(url.getScheme());
                event.setHost(url.getHost());
                event.setPort(url.getPort());
                event.setPath(url.getRawPath() == null || url.getRawPath().isEmpty() ? "/" : url.getRawPath());
                event.setQuery(url.getRawQuery());
                break;
            default:
                // Every type not listed above is handled as a query parameter rule.
                if (!rewriteQuery(event)) {
                    return false;
                }
        }
        Fields headers = event.getRequestHeader();
        // An existing Host header is rewritten to the event's host and port so it agrees with the
        // changed URL; an absent one is not added.
        if (headers != null && headers.getField("Host") != null) {
            headers.removeField("Host");
            headers.addField("Host", event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : ""));
        }
        changed(event, "URL", before, event.toUrlString());
        return true;
    }

    private boolean rewriteQuery(ProxyEvent event) {
        List<String[]> params = new ArrayList<>();
        if (event.getQuery() != null && !event.getQuery().isEmpty()) {
            for (String param : event.getQuery().split("&")) {
                int eq = param.indexOf('=');
                // A parameter without '=' keeps a null value and is written back without '='. For
                // example, "a=1&b" gives [a,1] and [b,null].
                params.add(eq >= 0 ? new String[] { param.substring(0, eq), param.substring(eq + 1) } : new String[] { param, null });
            }
        }
        // Adding needs no match; it always counts as matched and appends the new name and value at
        // the end.
        boolean matched = rule.getRuleType() == RewriteRule.ADD_QUERY_PARAM;
        if (matched) {
            params.add(new String[] { rule.getNewHeader(), rule.getNewValue() });
        } else {
            matched = rewrite(params);
        }
        if (matched) {
            StringBuilder query = new StringBuilder();
            for (String[] param : params) {
                query.append(query.length() > 0 ? "&" : "").append(param[0]).append(param[1] != null ? "=" + param[1] : "");
            }
            // A query left empty, for example after removing its only parameter, is set to null
            // rather than "".
            event.setQuery(query.length() > 0 ? query.toString() : null);
        }
        return matched;
    }

    /**
     * Modifies or removes the matching names and values of the list, as the rule's type says.
     *
     * @return whether any matched
     */
    private boolean rewrite(List<String[]> fields) {
        boolean matched = false;
        // Both remove types share this path; every other type modifies the matching pairs.
        boolean remove = rule.getRuleType() == RewriteRule.REMOVE_HEADER || rule.getRuleType() == RewriteRule.REMOVE_QUERY_PARAM;
        for (int i = 0; i < fields.size(); i++) {
            String[] field = fields.get(i);
            RewriteMatch match;
            if (matchesName(field[0]) && (match = matchValue(field[1])).isMatched()) {
                matched = true;
                if (remove) {
                    // i is stepped back so the element that slides into this slot is checked next.
                    fields.remove(i--);
                } else {
                    // An empty new name keeps the old name, and an empty new value keeps the old
                    // value. A null old value is replaced as if it were "".
                    fields.set(i, new String[] { rule.getNewHeader().isEmpty() ? field[0] : rule.getNewHeader(),
                            rule.getNewValue().isEmpty() ? field[1] : replace(match, field[1] != null ? field[1] : "", rule.getNewValue()) });
                }
            }
        }
        return matched;
    }

    /**
     * Applies a header or response status rule to the header fields.
     *
     * @param what the part of the transaction the fields are, for the log
     * @return whether the rule matched
     */
    boolean rewriteHeaders(ProxyEvent event, Fields fields, String what) {
        List<String[]> list = new ArrayList<>();
        for (int i = 0; i < fields.getFieldCount(); i++) {
            list.add(new String[] { fields.getFieldName(i), fields.getFieldValue(i) });
        }
        switch (rule.getRuleType()) {
            case RewriteRule.ADD_HEADER:
                // Added without any matching; the rule's match name and value are ignored for this
                // type.
                fields.addField(rule.getNewHeader(), rule.getNewValue());
                changed(event, what, "", rule.getNewHeader() + ": " + rule.getNewValue());
                return true;
            case RewriteRule.RESPONSE_STATUS:
                return rewriteStatus(event, fields);
            default:
                if (!rewrite(list)) {
                    return false;
                }
                // The fields are emptied and refilled from the list, which keeps their order and
                // any duplicate names.
                while (fields.getFieldCount() > 0) {
                    fields.removeField(fields.getFieldName(0));
                }
                for (String[] field : list) {
                    fields.addField(field[0], field[1]);
                }
                changed(event, what, rule.getMatchHeader(), rule.getNewHeader());
                return true;
        }
    }

    private boolean rewriteStatus(ProxyEvent event, Fields fields) {
        RewriteMatch match;
        if (fields instanceof Http2Fields) {
            String status = fields.getField(":status");
            if (!(match = matchValue(status)).isMatched()) {
                return false;
            }
            fields.removeField(":status");
            // Only the first word of the trimmed result is kept. For example, "404 Not Found"
            // becomes "404".
            fields.addField(":status", replace(match, status, rule.getNewValue()).trim().split(" ")[0]);
        } else {
            // the status line is "version code reason"; the rule acts on "code reason"
            String line = ((HttpFields) fields).getFirstLine();
            int space = line.indexOf(' ');
            // Worked case: "HTTP/1.1 200 OK" gives the status "200 OK". A rule matching it with
            // the new value "404 Not Found" makes the line "HTTP/1.1 404 Not Found".
            String status = line.substring(space + 1);
            if (!(match = matchValue(status)).isMatched()) {
                return false;
            }
            ((HttpFields) fields).setFirstLine(line.substring(0, space + 1) + replace(match, status, rule.getNewValue()));
        }
        changed(event, "status", "", rule.getNewValue());
        return true;
    }

    /**
     * Applies a body rule to the text of the body.
     *
     * @return the text as the rule leaves it
     */
    String rewriteText(ProxyEvent event, String text) {
        RewriteMatch match = matchValue(text);
        if (!match.isMatched()) {
            // Unmatched text is returned unchanged, and nothing is logged.
            return text;
        }
        String result = replace(match, text, rule.getNewValue());
        changed(event, "body", rule.getMatchValue(), rule.getNewValue());
        return result;
    }

    @Override
    public String toString() {
        return rule.getRuleTypeDescription() + " " + rule.getMatchAndNewDescription();
    }
}
