/*
 * Writes XML to a PrintWriter by hand, keeping a stack of open element names so that endElement
 * and finish know which end tag to write. A start tag is left open after its name, so an element
 * ended with nothing inside becomes self-closing. Any later child, text or CDATA first closes the
 * start tag with ">". Line breaks and two-space indentation stay off until enabled, and an element
 * holding text keeps its end tag on the same line as the text.
 */
package com.xk72.lib;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/**
 * Writes an XML document element by element. An element given a null value is left out.
 */
public class XMLPrintWriter {

    private final PrintWriter out;
    /**
     * Holds the names of open elements with the innermost on top; its size is the indent depth of
     * the next start tag.
     */
    private final Deque<String> elements = new ArrayDeque<>();
    private boolean indentation;
    private boolean lineBreaks;
    /** The start tag of the innermost element is still open: its ">" is not yet written. */
    private boolean startTagOpen;
    /** The innermost element holds text, so its end tag follows the text directly. */
    private boolean hasText;

    public XMLPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public void enableIndentation() {
        indentation = true;
    }

    public void enableLineBreaks() {
        lineBreaks = true;
    }

    public void writeXmlDeclaration(String version, String encoding) {
        out.print("<?xml version=\"" + (version != null ? version : "1.0") + "\"");
        if (encoding != null) {
            out.print(" encoding=\"" + encoding + "\"");
        }
        out.print("?>");
        newLine();
    }

    public void writeDocType(String root, String publicId, String systemId, String subset) {
        out.print("<!DOCTYPE " + root);
        if (publicId != null) {
            out.print(" PUBLIC \"" + publicId + "\" \"" + systemId + "\"");
        } else if (systemId != null) {
            out.print(" SYSTEM \"" + systemId + "\"");
        }
        if (subset != null) {
            out.print(" [" + subset + "]");
        }
        out.print(">");
        newLine();
    }

    public void startElement(String name) {
        closeStartTag();
        // The root element gets no leading line break, since it follows the declaration's own line
        // break; every child element starts on a new line.
        if (!elements.isEmpty()) {
            newLine();
        }
        indent(elements.size());
        out.print("<" + name);
        elements.push(name);
        startTagOpen = true;
        hasText = false;
    }

    public void endElement() {
        String name = elements.pop();
        // Nothing was written inside, so the open start tag becomes self-closing:
        // startElement("br") followed by endElement() gives <br/>.
        if (startTagOpen) {
            out.print("/>");
            startTagOpen = false;
        } else {
            // An element that holds only child elements puts its end tag on its own line, at its
            // own depth, because the stack size after the pop is that depth. After text, the end
            // tag follows directly, giving <name>text</name>.
            if (!hasText) {
                newLine();
                indent(elements.size());
            }
            out.print("</" + name + ">");
        }
        // The reset means the parent, which just had a child element, puts its own end tag on a
        // new line.
        hasText = false;
    }

    public void writeElement(String name, String value) {
        if (value != null) {
            startElement(name);
            writeCharacters(value);
            endElement();
        }
    }

    public void writeCharacters(String text) {
        closeStartTag();
        // This is set even for null text, so an element given null still gets <a></a> rather than
        // <a/>.
        hasText = true;
        if (text == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        out.print(sb);
    }

    /**
     * Writes the text as CDATA; a "]]>" in it is split across two sections.
     */
    public void writeCData(String text) {
        closeStartTag();
        hasText = true;
        if (text != null) {
            // Each "]]>" becomes "]]]]><![CDATA[>". The first section ends after "]]" and the next
            // one starts with ">", so the text reads back unchanged.
            out.print("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        }
    }

    public void writeBase64(byte[] bytes) {
        // Base64 output uses only letters, digits, '+', '/' and '=', so the escaping in
        // writeCharacters leaves it unchanged.
        writeCharacters(Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * Ends the elements still open and flushes the output.
     */
    public void finish() {
        while (!elements.isEmpty()) {
            endElement();
        }
        // finish always writes a line break when line breaks are on, so the document ends with
        // one.
        newLine();
        out.flush();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            out.print(">");
            startTagOpen = false;
        }
    }

    private void newLine() {
        if (lineBreaks) {
            out.println();
        }
    }

    private void indent(int depth) {
        if (indentation) {
            for (int i = 0; i < depth; i++) {
                out.print("  ");
            }
        }
    }
}
