/*
 * Re-indents CSS in a single pass over its characters, using the brace depth to choose the
 * indentation, and then tidies the text with a few regular expressions. Strings are scanned with
 * JavaScriptFormatter.skipString, and line breaks come from JavaScriptFormatter.newLine, so the
 * two formatters share quoting and indentation rules.
 */
package com.xk72.util.format;

/**
 * Lays out CSS: each rule's selector on a line, one declaration a line indented by four spaces,
 * and a blank line between rules. Strings and comments are copied as they are.
 */
public final class CSSFormatter {

    private CSSFormatter() {
    }

    public static String format(String css) throws FormatterException {
        StringBuilder out = new StringBuilder(css.length() + css.length() / 4);
        int depth = 0;
        int i = 0;
        while (i < css.length()) {
            char c = css.charAt(i);
            if (c == '"' || c == '\'') {
                int end = JavaScriptFormatter.skipString(css, i);
                out.append(css, i, end);
                i = end;
                continue;
            }
            if (c == '/' && i + 1 < css.length() && css.charAt(i + 1) == '*') {
                int end = css.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new FormatterException("Unterminated comment at " + i);
                }
                out.append(css, i, end + 2);
                i = end + 2;
                continue;
            }
            if (c == '{') {
                // A space goes before the brace only when whitespace collapsing hasn't already
                // left one, so both "a{" and "a {" give "a {".
                out.append(out.length() > 0 && out.charAt(out.length() - 1) == ' ' ? "{" : " {");
                JavaScriptFormatter.newLine(out, ++depth);
            } else if (c == '}') {
                // Depth is checked after the decrement, so a } with no open { fails and reports
                // its index.
                if (--depth < 0) {
                    throw new FormatterException("Unbalanced } at " + i);
                }
                JavaScriptFormatter.newLine(out, depth);
                out.append('}');
                out.append('\n');
                // Closing a top-level rule leaves a blank line after it; closing a nested rule
                // instead starts the next line at the enclosing depth.
                if (depth == 0) {
                    out.append('\n');
                } else {
                    JavaScriptFormatter.newLine(out, depth);
                }
            } else if (c == ';') {
                out.append(';');
                JavaScriptFormatter.newLine(out, depth);
            } else if (Character.isWhitespace(c)) {
                // Each run of whitespace becomes a single space, and no space is added at the
                // start or after a newline.
                if (out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1))) {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
            i++;
        }
        if (depth != 0) {
            throw new FormatterException("Unbalanced { : " + depth + " not closed");
        }
        // Strips trailing blanks, removes a blank line just before a }, caps blank runs at one
        // empty line, and ends the text with exactly one newline.
        return out.toString().replaceAll("(?m)[ \t]+$", "").replaceAll("(?m)^(\\s*)\n(\\s*)}", "$2}").replaceAll("\n{3,}", "\n\n").trim() + "\n";
    }
}
