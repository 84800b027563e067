/*
 * Re-indents JavaScript in a single character scan. Strings, template literals and comments are
 * copied whole, braces raise and lower the indent level, and semicolons outside brackets end
 * lines. Existing line breaks and runs of blanks are laid out again, and regular expressions then
 * strip trailing blanks and cap blank lines. skipString and newLine are package-visible and are
 * also used by CSSFormatter.
 */
package com.xk72.util.format;

/**
 * Lays out JavaScript: one statement a line and blocks indented by four spaces. Strings, template
 * literals and comments are copied as they are.
 */
public final class JavaScriptFormatter {

    private JavaScriptFormatter() {
    }

    public static String format(String js) throws FormatterException {
        StringBuilder out = new StringBuilder(js.length() + js.length() / 4);
        int indent = 0;
        // Counts open parentheses and square brackets, so the semicolons inside "for (i = 0; i <
        // n; i++)" don't break the line.
        int parens = 0;
        int i = 0;
        while (i < js.length()) {
            char c = js.charAt(i);
            if (c == '"' || c == '\'' || c == '`') {
                int end = skipString(js, i);
                out.append(js, i, end);
                i = end;
                continue;
            }
            // A line comment runs up to its newline but not through it, so the loop then handles
            // that newline as a line break; an unterminated line comment runs to the end of input,
            // while an unterminated block comment fails.
            if (c == '/' && i + 1 < js.length() && (js.charAt(i + 1) == '/' || js.charAt(i + 1) == '*')) {
                int end = js.charAt(i + 1) == '/' ? js.indexOf('\n', i) : js.indexOf("*/", i + 2);
                if (end < 0 && js.charAt(i + 1) == '*') {
                    throw new FormatterException("Unterminated comment at " + i);
                }
                end = end < 0 ? js.length() : js.charAt(i + 1) == '*' ? end + 2 : end;
                out.append(js, i, end);
                i = end;
                continue;
            }
            if (c == '(' || c == '[') {
                parens++;
            } else if (c == ')' || c == ']') {
                parens--;
            }
            if (c == '{') {
                trimTrailing(out);
                // No space goes before a { that starts a line, so "if(x){" gives "if(x) {" and a {
                // at the start of a line stays at the margin.
                out.append(out.length() > 0 && out.charAt(out.length() - 1) != '\n' ? " {" : "{");
                indent++;
                newLine(out, indent);
            } else if (c == '}') {
                if (--indent < 0) {
                    throw new FormatterException("Unbalanced } at " + i);
                }
                trimTrailing(out);
                newLine(out, indent);
                out.append('}');
                // After a }, the line is broken unless the next non-blank character is a comma, a
                // semicolon or ')', so "})" and "};" stay together; nothing is added at the end of
                // input.
                int next = nextNonSpace(js, i + 1);
                if (next < js.length() && ",;)".indexOf(js.charAt(next)) < 0) {
                    newLine(out, indent);
                }
            } else if (c == ';' && parens == 0) {
                out.append(';');
                newLine(out, indent);
            } else if (c == '\n' || c == '\r' || ((c == ' ' || c == '\t') && (out.length() == 0 || out.charAt(out.length() - 1) == ' '))) {
                // line breaks and runs of blanks are laid out again
                if (c != ' ' && c != '\t' && out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1))) {
                    // A source line break starts a new line only if the output doesn't already end
                    // in whitespace, so the break written after a ; or { is not doubled.
                    newLine(out, indent);
                }
            } else {
                out.append(c);
            }
            i++;
        }
        if (indent != 0) {
            throw new FormatterException("Unbalanced { : " + indent + " not closed");
        }
        return out.toString().replaceAll("(?m)[ \t]+$", "").replaceAll("\n{3,}", "\n\n").trim() + "\n";
    }

    /**
     * Returns the index just past the closing quote of the string that begins at start, stepping
     * over each backslash-escaped character, so for 'a\'b' at index 0 it returns 6. Only backtick
     * strings may span lines. A quoted string that reaches a newline or the end of input raises
     * FormatterException.
     */
    static int skipString(String s, int start) throws FormatterException {
        char quote = s.charAt(start);
        int i = start + 1;
        while (i < s.length() && s.charAt(i) != quote) {
            if (s.charAt(i) == '\\') {
                i++;
            } else if (s.charAt(i) == '\n' && quote != '`') {
                break;
            }
            i++;
        }
        if (i >= s.length() || s.charAt(i) != quote) {
            throw new FormatterException("Unterminated string at " + start);
        }
        return i + 1;
    }

    /**
     * Ends the current line unless it has already ended, after dropping trailing blanks, and then
     * writes four spaces for each level; two calls in a row therefore give one line break and no
     * blank line.
     */
    static void newLine(StringBuilder out, int indent) {
        trimTrailing(out);
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        for (int i = 0; i < indent; i++) {
            out.append("    ");
        }
    }

    private static void trimTrailing(StringBuilder out) {
        while (out.length() > 0 && (out.charAt(out.length() - 1) == ' ' || out.charAt(out.length() - 1) == '\t')) {
            out.setLength(out.length() - 1);
        }
    }

    /**
     * Returns s.length() when only whitespace follows.
     */
    private static int nextNonSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
