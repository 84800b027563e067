package com.xk72.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of header fields. Names keep their case and may repeat; lookups ignore case.
 */
public class Fields implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry is {name, value}. A list keeps order and repeated names, which a map would lose.
     */
    private final List<String[]> fields = new ArrayList<>();

    public int getFieldCount() {
        return fields.size();
    }

    public String getFieldName(int i) {
        return fields.get(i)[0];
    }

    public String getFieldValue(int i) {
        return fields.get(i)[1];
    }

    public void addField(String name, String value) {
        fields.add(new String[] { name, value });
    }

    /**
     * The value of the first field with the given name, or null.
     */
    public String getField(String name) {
        for (String[] field : fields) {
            // HTTP header names are case-insensitive.
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    /**
     * The values of all fields with the given name, in order.
     */
    public String[] getFieldValues(String name) {
        List<String> values = new ArrayList<>();
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * The value of the field as a number, or -1 if it is missing or not a number.
     */
    public long getLongField(String name) {
        try {
            String value = getField(name);
            // trim allows spaces around the number, e.g. " 42 " reads as 42.
            return value != null ? Long.parseLong(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getHost() {
        return getField("Host");
    }

    public void removeField(String name) {
        // Removes every field with that name, not just the first.
        fields.removeIf(field -> field[0].equalsIgnoreCase(name));
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /**
     * The header block as sent: each field on a line, then a blank line.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeFirstLine(out);
        for (String[] field : fields) {
            // ISO-8859-1 writes each char below 256 as one byte, and anything else becomes '?'. A
            // null value is written as an empty field.
            out.write((field[0] + ": " + (field[1] != null ? field[1] : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The blank line ends the header block.
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    /**
     * Writes nothing here. A subclass with a start line writes it before the fields.
     */
    protected void writeFirstLine(ByteArrayOutputStream out) throws IOException {
    }

    /**
     * The header block as text, as toByteArray gives it.
     */
    @Override
    public String toString() {
        try {
            return new String(toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw this, but a subclass's writeFirstLine could.
            throw new UncheckedIOException(e);
        }
    }
}
