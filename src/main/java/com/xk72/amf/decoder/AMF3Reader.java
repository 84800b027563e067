/*
 * Decodes AMF3 values from a DataInputStream into the same model types as AMF0Reader, plus
 * AMFExternalizedObject and AMFStream. readValue dispatches on the marker byte and recurses for
 * nested values; each string and complex value starts with a U29 header whose low bit says whether
 * it is inline or a reference. Inline strings, class definitions and complex values are appended
 * to the shared context's tables as they are read. Arrays, objects, vectors and dictionaries are
 * registered before their contents, so nested self-references resolve. This reader never clears
 * the tables; AMF0Reader.readMessage does so before each part.
 */
package com.xk72.amf.decoder;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFClassDefinition;
import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFStream;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFValue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AMF3 reader. Strings, complex values and class definitions may be sent once and then referred
 * to by index; a reference to an object or array gives an AMFReference to it.
 */
public class AMF3Reader {

    private final AMFDecodeContext context;

    public AMF3Reader(AMFDecodeContext context) {
        this.context = context;
    }

    public Object readValue(DataInputStream in) throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case 0x00:
            case 0x01:
                return null;
            case 0x02:
                return Boolean.FALSE;
            case 0x03:
                return Boolean.TRUE;
            case 0x04:
                // 29-bit signed
                return (readU29(in) << 3) >> 3;
            case 0x05:
                return in.readDouble();
            case 0x06:
                return readString(in);
            case 0x07:
            case 0x0B: {
                // The low bit chooses inline (1) or reference (0), and the rest is the byte length
                // or the table index: header 0x0B is an inline value of 5 bytes.
                int header = readU29(in);
                if ((header & 1) == 0) {
                    return reference(header >> 1);
                }
                // XML text goes into the object table, not the string table.
                return register(AMF0Reader.readUTF(in, header >> 1));
            }
            case 0x08: {
                int header = readU29(in);
                if ((header & 1) == 0) {
                    return reference(header >> 1);
                }
                // A later reference to this date returns the same Date, not an AMFReference,
                // because Date is not an AMFValue.
                return register(new Date((long) in.readDouble()));
            }
            case 0x09:
                return readArray(in);
            case 0x0A:
                return readObject(in);
            case 0x0C: {
                int header = readU29(in);
                if ((header & 1) == 0) {
                    return reference(header >> 1);
                }
                // Header 0x09 is an inline array of 4 bytes.
                byte[] bytes = new byte[header >> 1];
                in.readFully(bytes);
                return register(new AMFStream(bytes));
            }
            case 0x0D:
            case 0x0E:
            case 0x0F:
            case 0x10:
                return readVector(in, marker);
            case 0x11:
                return readDictionary(in);
            default:
                throw new IOException("Unknown AMF3 type marker 0x" + Integer.toHexString(marker));
        }
    }

    private Object readArray(DataInputStream in) throws IOException {
        int header = readU29(in);
        if ((header & 1) == 0) {
            return reference(header >> 1);
        }
        int denseCount = header >> 1;
        // The first key follows the count; an empty key means a plain dense array.
        String key = readString(in);
        if (key.isEmpty()) {
            AMFArray array = register(new AMFArray());
            for (int i = 0; i < denseCount; i++) {
                array.add(readValue(in));
            }
            return array;
        }
        // With named entries the array is associative; the dense entries follow under "0", "1"...
        AMFMixedArray array = register(new AMFMixedArray());
        // Named entries end at the first empty key. With header 0x05 and key "a", the entries come
        // out as a, 0, 1.
        for (; !key.isEmpty(); key = readString(in)) {
            array.put(key, readValue(in));
        }
        for (int i = 0; i < denseCount; i++) {
            array.put(String.valueOf(i), readValue(in));
        }
        return array;
    }

    private Object readObject(DataInputStream in) throws IOException {
        int header = readU29(in);
        if ((header & 1) == 0) {
            return reference(header >> 1);
        }
        AMFClassDefinition traits;
        // Bit 1 says whether the traits are inline. Header 0x0B (1011) is an inline object with
        // inline traits that is dynamic, not externalizable, and has no sealed members.
        if ((header & 2) == 0) {
            // Header 0x05 (101) refers to the class definition at index 1.
            int index = header >> 2;
            if (index >= context.amf3Traits.size()) {
                throw new IOException("Reference to unknown class definition " + index);
            }
            traits = context.amf3Traits.get(index);
        } else {
            boolean externalizable = (header & 4) != 0;
            boolean dynamic = (header & 8) != 0;
            int memberCount = header >> 4;
            // The class name comes before the sealed member names, and any of them may be a string
            // reference.
            String className = readString(in);
            List<String> members = new ArrayList<>();
            for (int i = 0; i < memberCount; i++) {
                members.add(readString(in));
            }
            traits = new AMFClassDefinition(className, dynamic, externalizable, members);
            // Only inline definitions are added, so the indexes count them in the order read.
            context.amf3Traits.add(traits);
        }
        if (traits.isExternalizable()) {
            // Registered before the data is read, so a reference inside the data can point back at
            // this object.
            AMFExternalizedObject object = register(new AMFExternalizedObject(traits));
            // These Flex classes write one value: their source array, or the proxied object.
            switch (traits.getName()) {
                case "flex.messaging.io.ArrayCollection":
                case "flex.messaging.io.ArrayList":
                case "flex.messaging.io.ObjectProxy":
                    object.setData(readValue(in));
                    return object;
                default:
                    throw new IOException("Cannot decode externalizable class " + traits.getName());
            }
        }
        AMFTypedObject object = register(new AMFTypedObject(traits));
        // Sealed values arrive in member-name order and carry no names of their own.
        for (String member : traits.getMembers()) {
            object.put(member, readValue(in));
        }
        if (traits.isDynamic()) {
            // Dynamic members are name and value pairs up to an empty name.
            for (String name = readString(in); !name.isEmpty(); name = readString(in)) {
                object.put(name, readValue(in));
            }
        }
        return object;
    }

    private Object readVector(DataInputStream in, int marker) throws IOException {
        int header = readU29(in);
        if ((header & 1) == 0) {
            return reference(header >> 1);
        }
        // The header gives the element count; the fixed-length byte after it is read and
        // discarded.
        int count = header >> 1;
        // fixed-length flag
        in.readUnsignedByte();
        // Only object vectors (0x10) carry an element class name.
        if (marker == 0x10) {
            // the element class name
            readString(in);
        }
        AMFArray vector = register(new AMFArray());
        for (int i = 0; i < count; i++) {
            switch (marker) {
                case 0x0D:
                    vector.add(in.readInt());
                    break;
                case 0x0E:
                    // Unsigned ints are kept as long: FFFFFFFF becomes 4294967295.
                    vector.add(in.readInt() & 0xFFFFFFFFL);
                    break;
                case 0x0F:
                    vector.add(in.readDouble());
                    break;
                default:
                    // Elements of an object vector are full AMF3 values, each with its own marker.
                    vector.add(readValue(in));
            }
        }
        return vector;
    }

    private Object readDictionary(DataInputStream in) throws IOException {
        int header = readU29(in);
        if ((header & 1) == 0) {
            return reference(header >> 1);
        }
        int count = header >> 1;
        // weak-keys flag
        in.readUnsignedByte();
        AMFMixedArray dictionary = register(new AMFMixedArray());
        for (int i = 0; i < count; i++) {
            // Keys are any AMF3 value turned into text, so a null key becomes "null". Keys that
            // give the same text keep only the later value.
            String key = String.valueOf(readValue(in));
            dictionary.put(key, readValue(in));
        }
        return dictionary;
    }

    private String readString(DataInputStream in) throws IOException {
        int header = readU29(in);
        // A reference's index counts only the strings added below, in the order they were read.
        if ((header & 1) == 0) {
            int index = header >> 1;
            if (index >= context.amf3Strings.size()) {
                throw new IOException("Reference to unknown string " + index);
            }
            return context.amf3Strings.get(index);
        }
        String s = AMF0Reader.readUTF(in, header >> 1);
        // The empty string is never sent by reference.
        if (!s.isEmpty()) {
            // Because empty strings are skipped, the table holds only non-empty inline strings.
            context.amf3Strings.add(s);
        }
        return s;
    }

    private <T> T register(T value) {
        context.amf3Objects.add(value);
        return value;
    }

    /**
     * An earlier object or array comes back as an AMFReference to it; other complex values
     * (dates, XML, byte arrays) come back as they are.
     */
    private Object reference(int index) throws IOException {
        // Indexes cover every registered value, including dates, XML and byte arrays.
        if (index >= context.amf3Objects.size()) {
            throw new IOException("Reference to unknown object " + index);
        }
        Object source = context.amf3Objects.get(index);
        return source instanceof AMFValue ? new AMFReference((AMFValue) source) : source;
    }

    /**
     * A variable-length unsigned 29-bit integer: up to three bytes of 7 bits with a continuation
     * bit, then a fourth byte of 8 bits.
     */
    private static int readU29(DataInputStream in) throws IOException {
        // The bytes 81 00 give (1 << 7) | 0 = 128.
        int value = 0;
        for (int i = 0; i < 3; i++) {
            int b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // The fourth byte adds all 8 bits, so 7 + 7 + 7 + 8 = 29 bits in all: FF FF FF FF gives
        // 0x1FFFFFFF.
        return (value << 8) | in.readUnsignedByte();
    }
}
