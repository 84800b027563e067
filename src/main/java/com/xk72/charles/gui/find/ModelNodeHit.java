package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

/**
 * Where a search found its text: the node, the part of it that was searched, and the characters
 * of that part's text from start up to end.
 */
public class ModelNodeHit {

    /**
     * The parts of a transaction that are searched: the header texts as the headers tab shows them
     * (each field "Name: Value" and a line break), the body texts, and the URL.
     */
    public static final int REQUEST_HEADER = 1;
    /**
     * Each part is its own bit, so the values stay distinct.
     */
    public static final int REQUEST_BODY = 2;
    public static final int RESPONSE_HEADER = 4;
    public static final int RESPONSE_BODY = 8;
    public static final int URL = 16;

    private final ModelNode node;
    private final int where;
    private final int start;
    private final int end;
    private final String text;

    /**
     * @param text the text searched, for showing the hit in its context
     */
    public ModelNodeHit(ModelNode node, int where, int start, int end, String text) {
        this.node = node;
        this.where = where;
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public ModelNode getNode() {
        return node;
    }

    public int getWhere() {
        return where;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * The URL, the part, and the line that holds the hit.
     */
    @Override
    public String toString() {
        // The hit's line starts after the last line break at or before start, but no more than 40
        // characters before start. For example, start 100 with a break at 30 gives max(31, 60) =
        // 60.
        int from = Math.max(text.lastIndexOf('\n', start) + 1, start - 40);
        int to = text.indexOf('\n', end);
        // The line ends at the next break at or after end, or at the end of the text, but no more
        // than 40 characters past end.
        to = Math.min(to < 0 ? text.length() : to, end + 40);
        // Any where value other than the four named parts is shown as "URL".
        String part = where == REQUEST_HEADER ? "Request Header" : where == REQUEST_BODY ? "Request Body"
                : where == RESPONSE_HEADER ? "Response Header" : where == RESPONSE_BODY ? "Response Body" : "URL";
        return node.toUrlString() + " \u2013 " + part + ": " + text.substring(from, to).trim();
    }
}
