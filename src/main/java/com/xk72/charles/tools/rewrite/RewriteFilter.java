/*
 * Applies the active rewrite rule sets to proxied traffic in stages, one per proxy callback.
 * update compiles the active sets into an array, and each callback reads that array once. The URL
 * stage marks every set whose location matches as an event attribute, and the header and body
 * stages apply only marked sets. The header stages run header rules at once; when body rules apply
 * and the content is eligible, they set a flag attribute and ask for the body to be buffered. The
 * body stages check that flag, decode the buffer, run the body rules and write changed bytes back,
 * tagging the event on any change.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.lib.ContentTypes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RewriteFilter extends ProxyAdapter implements CharlesToolFilter {
    static final Logger LOGGER = LoggerFactory.getLogger("com.xk72.charles.tools.rewrite.RewriteFilter");
    /**
     * update replaces this array as a whole, and each handler copies it to a local first, so one
     * pass works on a single array even if update runs at the same time. It stays null until
     * update has run once, so update must come before any event handler.
     */
    private volatile CompiledRuleSet[] ruleSets;
    boolean debugging;
    private final String tag;

    public RewriteFilter(String tag) {
        this.tag = tag;
    }

    /**
     * Only sets whose isActive is true are compiled, in configuration order, which fixes the order
     * their rules run in. The configuration must be a RewriteConfiguration, or the cast throws
     * ClassCastException.
     */
    public final void update(Configuration configuration) {
        List<CompiledRuleSet> activeSets = new ArrayList<>();

        for (RewriteSet set : ((RewriteConfiguration)configuration).getSets()) {
            if (set.isActive()) {
                activeSets.add(new CompiledRuleSet(this, set));
            }
        }

        this.ruleSets = activeSets.toArray(new CompiledRuleSet[activeSets.size()]);
        this.debugging = ((RewriteConfiguration)configuration).isDebugging();
    }

    public final int getOrder() {
        return 12;
    }

    private static void log(ProxyEvent event, String message, String detail) {
        if (LOGGER.isInfoEnabled()) {
            // The message is built only when info logging is enabled, and a non-null detail is
            // appended after a tab.
            LOGGER.info(event + "\t" + message + (detail != null ? "\t" + detail : ""));
        }

    }

    public final void receivedRequestAddress(ProxyEvent event) {
        CompiledRuleSet[] sets = this.ruleSets;
        int count = sets.length;

        for(int i = 0; i < count; ++i) {
            CompiledRuleSet set;
            // A set that matches the host and has at least one URL rule marks the event to turn
            // off HTTP/2 push promises; the attribute value holds the reason text.
            if ((set = sets[i]).matchesHost(event) && (set.requestUrlRules()).length > 0) {
                event.setAttribute("Http2ProxyHandler.disablePushPromise", "Push promise disabled due to matching Rewrite URL rules.");
            }
        }

    }

    public final void receivedRequestURL(ProxyEvent event) {
        CompiledRuleSet[] sets = this.ruleSets;
        int count = sets.length;

        int i;
        CompiledRule[] urlRules;
        for(i = 0; i < count; ++i) {
            CompiledRuleSet set;
            if ((set = sets[i]).matchesLocation(event)) {
                // The set object itself is the attribute key, and applyRules and rewriteBody apply
                // only sets whose key is present.
                event.setAttribute(set, Boolean.TRUE);
                urlRules = set.requestUrlRules();
                int ruleCount = urlRules.length;

                for(int j = 0; j < ruleCount; ++j) {
                    CompiledRule rule = urlRules[j];
                    if (this.debugging) {
                        log(event, "Testing: " + rule, null);
                    }

                    // URL rules run in order, and each one sees the URL as the previous rule left
                    // it. Every rule runs, even after an earlier one has rewritten the URL.
                    if (rule.rewriteUrl(event)) {
                        event.addTag(this.tag);
                    }
                }
            }
        }

        // A second pass re-tests every set against the possibly rewritten URL, so a set whose
        // location matches only after rewriting is also marked for the header and body stages.
        // Marks from the first pass stay in place.
        for(i = 0; i < count; ++i) {
            CompiledRuleSet set;
            if ((set = sets[i]).matchesLocation(event)) {
                event.setAttribute(set, Boolean.TRUE);
            }
        }

    }

    public final void receivedRequestHeader(ProxyEvent event) {
        this.applyRules(event, true);
    }

    // Media and binary responses are not eligible for body rewriting.
    private static boolean isRewritableResponse(ProxyEvent event) {
        if (event.getResponseHeader() != null) {
            String contentType;
            // A missing response header or a missing MIME type counts as eligible.
            if ((contentType = ContentTypes.getMimeType(event.getResponseHeader())) == null) {
                return true;
            } else {
                // For example, image/png, audio/mpeg, video/mp4 and application/octet-stream are
                // refused, while text/html passes, and so does video/x-ms-asf because of the -asf
                // exception.
                return !contentType.startsWith("image/") && !contentType.startsWith("audio/") && (!contentType.startsWith("video/") || contentType.endsWith("-asf")) && !contentType.equals("application/x-shockwave-flash") && !contentType.equals("application/octet-stream");
            }
        } else {
            return true;
        }
    }

    public final void receivedResponseHeader(ProxyEvent event) {
        this.applyRules(event, false);
    }

    private void applyRules(ProxyEvent event, boolean request) {
        // Acts as a flag: it becomes 1 once any marked set has body rules for this direction.
        int hasBodyRules = 0;
        Fields headers;
        if ((headers = request ? event.getRequestHeader() : event.getResponseHeader()) != null) {
            CompiledRuleSet[] sets = this.ruleSets;
            int count = sets.length;

            for(int i = 0; i < count; ++i) {
                CompiledRuleSet set = sets[i];
                if (event.getAttribute(set) != null) {
                    CompiledRule[] headerRules = request ? set.requestRules() : set.responseRules();
                    // Header rules edit the headers object in place, and the tag is added when any
                    // of them reports a rewrite.
                    if (this.matchesHeaderRules(event, headers, headerRules)) {
                        event.addTag(this.tag);
                    }

                    CompiledRule[] bodyRules = request ? set.requestBodyRules() : set.responseBodyRules();
                    if (hasBodyRules == 0 && (bodyRules.length > 0)) {
                        hasBodyRules = 1;
                    }
                }
            }
        }

        boolean eligible = request ? true : isRewritableResponse(event);
        if (hasBodyRules != 0) {
            if (eligible) {
                if (request) {
                    // rewriteBody needs both this flag and a buffered body, and if either is
                    // missing it leaves the body untouched.
                    event.setAttribute("RewriteFilter.REQUEST_BODY_RULES_MATCH", Boolean.TRUE);
                    event.setBufferRequestBody();
                } else {
                    event.setWantResponseBodyDecoded();
                    event.setAttribute("RewriteFilter.RESPONSE_BODY_RULES_MATCH", Boolean.TRUE);
                    event.setBufferResponseBody();
                }
            } else if (this.debugging) {
                log(event, "Not eligible for body rules", null);
            }
        }

    }

    public final void receivedRequest(ProxyEvent event) {
        this.rewriteBody(event, true);
    }

    public final void receivedResponse(ProxyEvent event) {
        this.rewriteBody(event, false);
    }

    private void rewriteBody(ProxyEvent event, boolean request) {
        String body;
        if (event.getAttribute(request ? "RewriteFilter.REQUEST_BODY_RULES_MATCH" : "RewriteFilter.RESPONSE_BODY_RULES_MATCH") != null && event.getReceivingBuffer() != null) {
            Fields headers;
            // The charset comes from the headers' content type. A missing header or charset leaves
            // it null, and ISO-8859-1 is used instead.
            String charset = (headers = request ? event.getRequestHeader() : event.getResponseHeader()) != null ? ContentTypes.getCharset(headers) : null;
            CompiledRuleSet[] sets = this.ruleSets;
            int count = sets.length;

            for(int i = 0; i < count; ++i) {
                CompiledRuleSet set = sets[i];
                if (event.getAttribute(set) != null) {
                    CompiledRule[] bodyRules = request ? set.requestBodyRules() : set.responseBodyRules();
                    if (bodyRules.length > 0) {
                        if (charset != null) {
                            try {
                                // The buffer is decoded anew for each set, so a later set works on
                                // bytes that an earlier set already rewrote and re-encoded.
                                body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), charset);
                            } catch (UnsupportedEncodingException e) {
                                // An unsupported charset falls back to ISO-8859-1, and if that
                                // also fails, to the platform default. ISO-8859-1 maps each byte
                                // to one char, so unchanged bytes come back the same.
                                try {
                                    body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), "ISO-8859-1");
                                } catch (UnsupportedEncodingException e1) {
                                    body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
                                }
                            }
                        } else {
                            try {
                                body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), "ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
                            }
                        }

                        String rewritten;
                        String original = rewritten = body;
                        int ruleCount = bodyRules.length;

                        for(int j = 0; j < ruleCount; ++j) {
                            CompiledRule rule = bodyRules[j];
                            if (this.debugging) {
                                log(event, "Running: " + rule, null);
                            }

                            rewritten = rule.rewriteText(event, rewritten);
                        }

                        byte[] bytes;
                        // The buffer is replaced, and the event tagged, only when the rules
                        // changed the text; an unchanged body keeps its original bytes.
                        if (!original.equals(body = rewritten)) {
                            if (charset != null) {
                                try {
                                    // Re-encoding uses the same charset as decoding, so a UTF-8
                                    // body, for example, is written back as UTF-8.
                                    bytes = body.getBytes(charset);
                                } catch (UnsupportedEncodingException e) {
                                    bytes = body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
                                }
                            } else {
                                try {
                                    bytes = body.getBytes("ISO-8859-1");
                                } catch (UnsupportedEncodingException e) {
                                    bytes = body.getBytes();
                                }
                            }

                            event.setReceivingBuffer(bytes);
                            event.setReceivingBufferLength(bytes.length);
                            event.addTag(this.tag);
                        }
                    }
                }
            }
        }

    }

    /**
     * Every rule runs, with no early exit, and the result is true if at least one rule reported a
     * rewrite; an empty array gives false.
     */
    private boolean matchesHeaderRules(ProxyEvent event, Fields headers, CompiledRule[] rules) {
        boolean matched = false;
        int ruleCount = rules.length;

        for(int i = 0; i < ruleCount; ++i) {
            CompiledRule rule = rules[i];
            if (this.debugging) {
                log(event, "Testing: " + rule, null);
            }

            if (rule.rewriteHeaders(event, headers, "header")) {
                matched = true;
            }
        }

        return matched;
    }
}
