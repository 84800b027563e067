package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.xk72.protobuf.MessageContext;

import java.util.Map;

/**
 * A message, the body's or a field's: one child per field set, then one per unknown field value
 * (labelled with its field number). It is labelled with the last part of its path, e.g. "items[0]"
 * for the path "Order.items[0]". When a field changes, the message is rebuilt from the
 * children's values.
 */
public class MessageFieldNode extends EmbeddedMessageNode {

    protected final MessageContext context;
    private final Message message;
    private final FieldValues values;
    private boolean changed;

    public MessageFieldNode(MessageTreeTableModel model, MessageContext context, ParentMessageNode parentNode, Descriptors.FieldDescriptor field,
                            String path, boolean viewValues, Message message) {
        // For a path without '.', lastIndexOf gives -1, so the whole path becomes the label.
        super(model, (MessageTreeNode) parentNode, path, field, path.substring(path.lastIndexOf('.') + 1), message, viewValues);
        this.context = context;
        this.message = message;
        // Edits go into this copy; the original message is returned until a field changes.
        this.values = new FieldValues(message);
    }

    @Override
    public void init() {
        for (Descriptors.FieldDescriptor f : values.getFields()) {
            String path = id + "." + f.getName();
            // A repeated field is one ValueNode holding the whole list, not one node per element.
            if (f.isRepeated()) {
                add(new ValueNode(model, this, path, f, f.getName(), values.getValue(f), viewValues));
            } else {
                // A single field goes through createNode, so a message value becomes a message
                // node and an Any value gets its own node.
                add(createNode(f, path, values));
            }
        }
        // All values of one unknown field number share the id "<path>.<number>", so such siblings
        // can have equal ids.
        for (Map.Entry<Integer, UnknownFieldSet.Field> e : message.getUnknownFields().asMap().entrySet()) {
            String number = String.valueOf(e.getKey());
            UnknownFieldSet.Field unknown = e.getValue();
            for (Long v : unknown.getVarintList()) {
                add(new ProtobufNode(model, this, id + "." + number, number, String.valueOf(v)));
            }
            for (Integer v : unknown.getFixed32List()) {
                add(new ProtobufNode(model, this, id + "." + number, number, String.valueOf(v)));
            }
            for (Long v : unknown.getFixed64List()) {
                add(new ProtobufNode(model, this, id + "." + number, number, String.valueOf(v)));
            }
            for (com.google.protobuf.ByteString v : unknown.getLengthDelimitedList()) {
                // Length-delimited values are shown as escaped bytes and are not decoded.
                add(new ProtobufNode(model, this, id + "." + number, number, TextFormat.escapeBytes(v)));
            }
        }
    }

    protected MessageTreeNode createNode(Descriptors.FieldDescriptor f, String path, FieldValues fieldValues) {
        return model.createValueNode(f, this, path, f.getName(), fieldValues.getValue(f), viewValues);
    }

    /**
     * The field's value as the node holds it.
     */
    protected Object getFieldValue(Descriptors.FieldDescriptor f, ValueNode node) {
        return node.getRawValue();
    }

    /**
     * The field returned if it is of the type, else null.
     */
    protected static Descriptors.FieldDescriptor fieldOfType(Descriptors.FieldDescriptor.Type type, Descriptors.FieldDescriptor f) {
        return f != null && f.getType() == type ? f : null;
    }

    /**
     * Makes the field's node again from the values on next use.
     */
    protected void invalidateField(Descriptors.FieldDescriptor f) {
        // The whole node is invalidated, whichever field is given.
        invalidate();
    }

    @Override
    public void onFieldChanged(Descriptors.FieldDescriptor f) {
        for (MessageTreeNode child : getChildren()) {
            // Matched by identity, since a message type has one descriptor object per field. Every
            // child of that field writes its value back.
            if (child instanceof ValueNode && ((ValueNode) child).field == f) {
                values.setValue(f, getFieldValue(f, (ValueNode) child));
            }
        }
        // From here on, getRawValue builds a new message from the values on every call.
        changed = true;
        super.onFieldChanged(f);
    }

    @Override
    public Object getRawValue() {
        if (!changed) {
            return message;
        }
        // Unknown fields are carried over unchanged; only known fields take edits.
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(message.getDescriptorForType()).setUnknownFields(message.getUnknownFields());
        for (Descriptors.FieldDescriptor f : values.getFields()) {
            // For a repeated field the value is its list, which is what setField expects.
            builder.setField(f, values.getValue(f));
        }
        return builder.build();
    }
}
