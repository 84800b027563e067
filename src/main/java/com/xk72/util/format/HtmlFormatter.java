/*
 * Indents HTML in one pass that splits the text into comments, tags and text runs, writing each on
 * its own line with two spaces for each open element. A depth counter rises after an opening tag
 * and falls before a closing one. Closing tags never take it below zero, so an unmatched closer
 * doesn't fail. The content of a raw-text element is copied trimmed and unindented, and the
 * counter still rises for it so that its closing tag lines up with the opening one.
 */
package com.xk72.util.format;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Lays out HTML: each tag and each run of text on its own line, indented by two spaces a level.
 * Elements without content don't indent, and the content of script, style, pre and textarea is
 * copied as it is.
 */
public class HtmlFormatter {

    /**
     * Names that open nothing to close: void elements and the doctype, matched against the
     * lower-cased tag name.
     */
    private static final Set<String> VOID = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed", "hr", "img", "input", "link",
            "meta", "param", "source", "track", "wbr", "!doctype"));
    /**
     * Elements whose content is copied up to their close tag, so that a '<' inside them is not
     * read as a tag.
     */
    private static final Set<String> RAW = new HashSet<>(Arrays.asList("script", "style", "pre", "textarea"));

    public String format(String html) throws FormatterException {
        StringBuilder out = new StringBuilder(html.length() + html.length() / 4);
        int depth = 0;
        int i = 0;
        while (i < html.length()) {
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i);
                if (end < 0) {
                    throw new FormatterException("Unterminated comment at " + i);
                }
                line(out, depth, html.substring(i, end + 3));
                i = end + 3;
            } else if (html.charAt(i) == '<') {
                int end = tagEnd(html, i);
                String tag = html.substring(i, end);
                // The name is the first run after '<' or '</' up to whitespace, '/' or '>', so
                // "<BR/>" gives "br", "</Div >" gives "div" and "<!DOCTYPE html>" gives
                // "!doctype".
                String name = tag.replaceAll("^</?([^\\s/>]+).*$", "$1").toLowerCase(Locale.ROOT);
                if (tag.startsWith("</")) {
                    depth = Math.max(0, depth - 1);
                    line(out, depth, tag);
                } else {
                    line(out, depth, tag);
                    if (RAW.contains(name)) {
                        // The close tag is searched for without regard to case, starting after the
                        // opening tag, so "<SCRIPT>" pairs with "</script>".
                        int close = html.toLowerCase(Locale.ROOT).indexOf("</" + name, end);
                        if (close < 0) {
                            throw new FormatterException("Unterminated <" + name + "> at " + i);
                        }
                        String content = html.substring(end, close).trim();
                        if (!content.isEmpty()) {
                            out.append(content).append('\n');
                        }
                        // Resuming at the close tag lets the next pass read it as a closing tag,
                        // which undoes this depth increase.
                        end = close;
                        depth++;
                    } else if (!VOID.contains(name) && !tag.endsWith("/>") && !tag.startsWith("<?") && !tag.startsWith("<!")) {
                        depth++;
                    }
                }
                i = end;
            } else {
                int end = html.indexOf('<', i);
                end = end < 0 ? html.length() : end;
                String text = html.substring(i, end).trim();
                if (!text.isEmpty()) {
                    // Text between tags is trimmed and its inner whitespace collapsed to single
                    // spaces; a run of whitespace alone writes no line.
                    line(out, depth, text.replaceAll("\\s+", " "));
                }
                i = end;
            }
        }
        return out.toString();
    }

    /**
     * Returns the index just past the '>' that ends the tag at start, skipping any '>' inside
     * single- or double-quoted attribute values, so <a title="x>y"> ends after its last '>'. A
     * zero quote means no quote is open. A tag without a closing '>' raises FormatterException.
     */
    private static int tagEnd(String html, int start) throws FormatterException {
        char quote = 0;
        for (int i = start + 1; i < html.length(); i++) {
            char c = html.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        throw new FormatterException("Unterminated tag at " + start);
    }

    private static void line(StringBuilder out, int depth, String s) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(s).append('\n');
    }
}
