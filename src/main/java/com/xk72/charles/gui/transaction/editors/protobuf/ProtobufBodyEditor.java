/*
 * Edits a Protobuf body as text and converts the edited text back into binary messages on save.
 * createViewer records the transaction and index, and buildViewer records the parse result and its
 * descriptor, so both must run before saveEdits. A dirty flag is raised by a document listener
 * that follows the text component through document swaps. After each build the flag is cleared, so
 * saveEdits re-parses only when the user has edited the text. For delimited bodies the text is
 * split on a separator line and each part is parsed as a separate message of the same descriptor.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufParseResult;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProtobufBodyEditor extends ProtobufTextViewer {
    private static final Logger LOG = LoggerFactory.getLogger("com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor");

    private Transaction transaction;
    private int index;
    private ProtobufParseResult parseResult;
    /**
     * Written from document events and read in saveEdits; when it is false, saving leaves the body
     * bytes untouched.
     */
    private volatile boolean dirty = false;

    public ProtobufBodyEditor() {
        super(true);

        final DirtyDocumentListener dirtyDocumentListener = new DirtyDocumentListener(this);

        // Covers the document present now; the property listener below moves the same listener to
        // any document installed later.
        textViewer.getDocument().addDocumentListener(dirtyDocumentListener);

        textViewer.getComponent().addPropertyChangeListener("document", new DocumentSwapListener(dirtyDocumentListener));
    }

    final void markDirty() {
        dirty = true;
    }

    public final ViewContent createViewer(final Transaction transaction, final int index) {
        this.transaction = transaction;
        this.index = index;

        return super.createViewer(transaction, index);
    }

    protected final ViewContent buildViewer(final ProtobufParseResult parseResult, final Transaction transaction) {
        this.parseResult = parseResult;
        ViewContent editor = super.buildViewer(parseResult, transaction);
        // Cleared only after super.buildViewer, because filling the text fires document events
        // that would otherwise mark a freshly built view as dirty.
        dirty = false;
        return editor;
    }

    public final boolean saveEdits(final boolean supressErrors) {
        if (super.saveEdits(supressErrors)) {
            // With no transaction, or with unedited text, nothing is re-serialised and the save
            // still counts as successful.
            if (transaction != null && dirty) {
                try {
                    if (parseResult.isDelimited()) {
                        String messages = textViewer.getText();
                        List<Message> messagesList = new ArrayList<>();
                        int i = 0;
                        // Example: for "a: 1\n" + separator + "b: 2", indexOf finds the separator,
                        // "a: 1\n" is taken and i jumps past it; the next pass finds none, takes
                        // "b: 2", and sets i to the length, ending the loop. Text that ends right
                        // after a separator yields no trailing empty message, and empty text
                        // yields an empty list.
                        while (i < messages.length()) {
                            int ix = messages.indexOf(">--------------------------------next message--------------------------------<\n", i);
                            String message;
                            if (ix < 0) {
                                message = messages.substring(i);
                                i = messages.length();
                            } else {
                                message = messages.substring(i, ix);
                                i = ix + ">--------------------------------next message--------------------------------<\n".length();
                            }
                            Message.Builder builder = DynamicMessage.newBuilder(parseResult.getDescriptor());
                            // TextFormat.ParseException is an IOException, so badly formed text
                            // ends up in the catch below.
                            TextFormat.merge(message, ExtensionRegistry.getEmptyRegistry(), builder);
                            messagesList.add(builder.build());
                        }
                        writeMessages(transaction, index, parseResult, messagesList);
                    } else {
                        // Non-delimited bodies treat the whole text as one message; empty text
                        // merges nothing and produces a default message.
                        String message = textViewer.getText();
                        Message.Builder builder = DynamicMessage.newBuilder(parseResult.getDescriptor());
                        TextFormat.merge(message, ExtensionRegistry.getEmptyRegistry(), builder);
                        writeMessages(transaction, index, parseResult, List.of(builder.build()));
                    }
                } catch (IOException e) {
                    // A failed parse or write is logged and returns false so the caller knows the
                    // edits were not applied; the dialog is skipped when errors are suppressed.
                    LOG.warn(e.toString(), e);

                    if (!supressErrors) {
                        CharlesContext.getInstance().error("Failed to parse and serialise Protobuf message: " + e.getMessage());
                    }

                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
