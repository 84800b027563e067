package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of the fields set in a message, in field number order; a repeated field's value is
 * its list.
 */
public class FieldValues {

    private final Map<Descriptors.FieldDescriptor, Object> values;

    public FieldValues(Message message) {
        // Copied into a LinkedHashMap, so the field-number order of getAllFields is kept and
        // setValue changes only this copy, never the message.
        values = new LinkedHashMap<>(message.getAllFields());
    }

    public Object getValue(Descriptors.FieldDescriptor field) {
        return values.get(field);
    }

    public void setValue(Descriptors.FieldDescriptor field, Object value) {
        values.put(field, value);
    }

    public Iterable<Descriptors.FieldDescriptor> getFields() {
        return values.keySet();
    }
}
