package com.xk72.protobuf;

import com.google.protobuf.Descriptors;

/**
 * Reads a map key typed as text into a value of the key field's type.
 */
public final class MapKeyParser {

    private MapKeyParser() {
    }

    /**
     * The key as its field type; text that is not a value of that type throws
     * IllegalArgumentException (NumberFormatException for numbers).
     */
    public static Object parseKey(Descriptors.FieldDescriptor keyField, String text) {
        switch (keyField.getJavaType()) {
            case INT:
                return Integer.parseInt(text);
            case LONG:
                return Long.parseLong(text);
            case BOOLEAN:
                // Boolean.valueOf reads any text other than "true" as false, so other text is
                // refused first. Case matters: "TRUE" is refused.
                if (!text.equals("true") && !text.equals("false")) {
                    throw new IllegalArgumentException("Not a boolean: " + text);
                }
                return Boolean.valueOf(text);
            case STRING:
                return text;
            // Protobuf allows no float, double, bytes, enum or message keys.
            default:
                throw new IllegalArgumentException("Not a map key type: " + keyField.getType());
        }
    }
}
