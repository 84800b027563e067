package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

/**
 * A value that is a message, shown with the message's fields as children.
 */
public abstract class EmbeddedMessageNode extends ValueNode {

    protected EmbeddedMessageNode(MessageTreeTableModel model, MessageTreeNode parent, String id, Descriptors.FieldDescriptor field,
                                  String label, Message message, boolean viewValues) {
        super(model, parent, id, field, label, message, viewValues);
    }

    @Override
    public String getType() {
        // The message's full name, e.g. "google.protobuf.Any". The raw value must be a Message,
        // edited or not, or the cast throws.
        return ((Message) getRawValue()).getDescriptorForType().getFullName();
    }
}
