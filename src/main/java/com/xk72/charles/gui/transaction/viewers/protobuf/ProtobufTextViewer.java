package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer;
import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxViewer;
import com.xk72.charles.model.Transaction;

/**
 * The "Protobuf Text" tab: the decoded messages in protobuf text format, or as JSON for a JSON
 * body, with a separator line between messages.
 */
public class ProtobufTextViewer extends AbstractProtocolBuffersViewer {

    /**
     * Ends each message but the last.
     */
    public static final String SEPARATOR = ">--------------------------------next message--------------------------------<\n";

    protected final SyntaxViewer textViewer;

    public ProtobufTextViewer(boolean editable) {
        // The editable flag goes straight to the text viewer.
        textViewer = new SyntaxTextViewer(editable);
    }

    @Override
    public String getTitle() {
        return "Protobuf Text";
    }

    @Override
    protected ViewContent buildViewer(ProtobufParseResult pbMessage, Transaction transaction) {
        StringBuilder text = new StringBuilder();
        for (Message message : pbMessage.getMessages()) {
            // The test is on the text so far, so a first message that prints as empty text is not
            // followed by a separator.
            if (text.length() > 0) {
                text.append(SEPARATOR);
            }
            text.append(pbMessage.isJson() ? toJson(pbMessage.getRegistry(), message) : TextFormat.printer().printToString(message));
        }
        // The content type handed to the text viewer follows the body: "text/json" for JSON,
        // otherwise "text/proto".
        return textViewer.setContent(text.toString(), pbMessage.isJson() ? "text/json" : "text/proto");
    }
}
