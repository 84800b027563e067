/*
 * Shows one field value in the message tree and lets it be edited from text. The value of a
 * repeated field is a list, and init() turns each element into a child node. getRawValue()
 * rebuilds the list from those children, so edits to elements show in the whole value.
 * setValueText parses text by the field's protobuf type, stores the result and reports the change
 * upward. viewValues chooses between enum names and numbers, and between escaped bytes and hex.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a field: a single value, or with a repeated field the list, whose elements are its
 * children ("[0]", "[1]"...).
 */
public class ValueNode extends SimpleTreeNode implements ParentMessageNode, EditableFieldRow {

    protected final Descriptors.FieldDescriptor field;
    protected final boolean viewValues;
    private final String label;
    /**
     * Replaced by setValueText. For a repeated field it keeps the original list, while the current
     * element values live in the child nodes.
     */
    private Object rawValue;

    /**
     * @param viewValues enum values by name and bytes as text, rather than numbers and hex
     */
    public ValueNode(MessageTreeTableModel model, MessageTreeNode parent, String id, Descriptors.FieldDescriptor field, String label,
                     Object rawValue, boolean viewValues) {
        super(model, parent, id);
        this.field = field;
        this.label = label;
        this.rawValue = rawValue;
        this.viewValues = viewValues;
    }

    @Override
    public void init() {
        if (rawValue instanceof List) {
            List<?> list = (List<?>) rawValue;
            for (int i = 0; i < list.size(); i++) {
                // Each element's id extends this node's id with its index; for example "f" gives
                // "f[0]" and "f[1]". A non-list value makes no children, so the node is a leaf.
                add(model.createValueNode(field, this, id + "[" + i + "]", "[" + i + "]", list.get(i), viewValues));
            }
        }
    }

    @Override
    public void onFieldChanged(Descriptors.FieldDescriptor changed) {
        // Passes on its own field rather than the one it was given, so an element edit reaches the
        // message as a change of the whole repeated field. A parent that is not a
        // ParentMessageNode is not told.
        if (parent instanceof ParentMessageNode) {
            ((ParentMessageNode) parent).onFieldChanged(field);
        }
    }

    /**
     * The value as the message holds it; a list is made from its element nodes.
     */
    public Object getRawValue() {
        if (rawValue instanceof List) {
            List<Object> list = new ArrayList<>();
            // getChildren() builds the children if needed, so the list reflects any element edits.
            for (MessageTreeNode child : getChildren()) {
                list.add(((ValueNode) child).getRawValue());
            }
            return list;
        }
        return rawValue;
    }

    /**
     * A field value has no key of its own.
     */
    @Override
    public boolean hasEditableKey() {
        return false;
    }

    @Override
    public void setKeyText(String key) {
        throw new UnsupportedOperationException("A field value has no key");
    }

    @Override
    public Descriptors.FieldDescriptor getFieldDescriptor() {
        return field;
    }

    @Override
    public void setValueText(String value) throws java.io.IOException {
        if (rawValue instanceof List) {
            throw new IllegalArgumentException("A repeated field's values are set one by one");
        }
        switch (field.getType()) {
            case INT32: case SINT32: case SFIXED32: rawValue = Integer.parseInt(value); break;
            // Unsigned values are kept in the signed Java type; for example "4294967295" is stored
            // as the int -1. Text with a minus sign throws NumberFormatException.
            case UINT32: case FIXED32: rawValue = Integer.parseUnsignedInt(value); break;
            case INT64: case SINT64: case SFIXED64: rawValue = Long.parseLong(value); break;
            case UINT64: case FIXED64: rawValue = Long.parseUnsignedLong(value); break;
            case FLOAT: rawValue = Float.parseFloat(value); break;
            case DOUBLE: rawValue = Double.parseDouble(value); break;
            case STRING: rawValue = value; break;
            // Reads the escaped form that format() shows when viewValues is on. A bad escape
            // throws an IOException.
            case BYTES: rawValue = TextFormat.unescapeBytes(value); break;
            case BOOL:
                // Only the exact lowercase words pass, because Boolean.valueOf turns any other
                // text into false.
                if (!value.equals("true") && !value.equals("false")) {
                    throw new IllegalArgumentException("Not true or false: " + value);
                }
                rawValue = Boolean.valueOf(value);
                break;
            case ENUM:
                Descriptors.EnumValueDescriptor e = field.getEnumType().findValueByName(value);
                // A name is tried first, then the text as a number. A number missing from the enum
                // gets an unknown-value descriptor, and text that is neither throws
                // NumberFormatException.
                rawValue = e != null ? e : field.getEnumType().findValueByNumberCreatingIfUnknown(Integer.parseInt(value));
                break;
            default:
                throw new IllegalArgumentException("A " + field.getType() + " can't be set from text");
        }
        onFieldChanged(field);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getType() {
        String type = field.getType() == Descriptors.FieldDescriptor.Type.MESSAGE ? field.getMessageType().getFullName()
                : field.getType() == Descriptors.FieldDescriptor.Type.ENUM ? field.getEnumType().getFullName()
                : field.getType().name().toLowerCase();
        return rawValue instanceof List ? "repeated " + type : type;
    }

    @Override
    public Object getValue() {
        return rawValue instanceof List ? ((List<?>) rawValue).size() + " values" : format(getRawValue());
    }

    @Override
    public String getTooltip() {
        Object value = getRawValue();
        // A message value formats as "" in the cell, so the tooltip prints it in text format
        // instead.
        return value instanceof Message ? TextFormat.printer().printToString((Message) value) : String.valueOf(getValue());
    }

    private String format(Object value) {
        if (value instanceof Descriptors.EnumValueDescriptor) {
            Descriptors.EnumValueDescriptor e = (Descriptors.EnumValueDescriptor) value;
            return viewValues ? e.getName() : String.valueOf(e.getNumber());
        } else if (value instanceof ByteString) {
            ByteString bytes = (ByteString) value;
            if (viewValues) {
                return TextFormat.escapeBytes(bytes);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // %02x on a byte prints its unsigned value as two hex digits; for example -1
                // prints "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } else if (value instanceof Message) {
            return "";
        }
        return String.valueOf(value);
    }
}
