/*
 * Decodes AMF0 bytes into Java values and the com.xk72.amf types: numbers become Double, objects
 * AMFTypedObject, arrays AMFArray or AMFMixedArray. readValues and readMessage wrap a byte array
 * in a DataInputStream and call readValue, which recurses for nested values and passes 0x11 values
 * to an AMF3Reader on the same context. Each object and array is added to the context's AMF0 table
 * before its contents are read, so a later 0x07 marker can point at it by position.
 */
package com.xk72.amf.decoder;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFBodyPart;
import com.xk72.amf.AMFClassDefinition;
import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.AMFHeaderPart;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AMFOpaqueValue;
import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * AMF0 reader: single values, and remoting message envelopes. Marker 0x11 switches a value to
 * AMF3. A truncated input gives EOFException.
 */
public class AMF0Reader {

    private final AMFDecodeContext context;
    private final AMF3Reader amf3;

    public AMF0Reader() {
        this(new AMFDecodeContext());
    }

    public AMF0Reader(AMFDecodeContext context) {
        this.context = context;
        // Sharing the context lets readMessage's reset clear the AMF3 tables as well.
        this.amf3 = new AMF3Reader(context);
    }

    /**
     * Reads every value in the bytes, e.g. the name and the arguments of an FLV script tag, and
     * returns them as a list.
     */
    public Object readValues(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        List<Object> values = new ArrayList<>();
        // A ByteArrayInputStream reports exactly the bytes left, so the loop stops at the end of
        // the array; a value cut short throws EOFException instead.
        while (in.available() > 0) {
            values.add(readValue(in));
        }
        return values;
    }

    /**
     * Reads a remoting message: version, headers (name, must-understand flag, length, value) and
     * bodies (target, response, length, value). The stated lengths are not needed: each value
     * ends itself.
     */
    public AMFMessage readMessage(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        AMFMessage message = new AMFMessage(in.readUnsignedShort());
        int headerCount = in.readUnsignedShort();
        for (int i = 0; i < headerCount; i++) {
            AMFHeaderPart header = new AMFHeaderPart();
            header.setName(readUTF(in, in.readUnsignedShort()));
            header.setMustUnderstand(in.readUnsignedByte() != 0);
            in.readInt();
            // References in one header or body never reach values of another, so the tables are
            // emptied before each part's value is read.
            context.reset();
            header.setContent(readValue(in));
            message.getHeader().add(header);
        }
        int bodyCount = in.readUnsignedShort();
        for (int i = 0; i < bodyCount; i++) {
            AMFBodyPart body = new AMFBodyPart();
            body.setTarget(readUTF(in, in.readUnsignedShort()));
            body.setResponse(readUTF(in, in.readUnsignedShort()));
            in.readInt();
            context.reset();
            body.setData(readValue(in));
            message.getBody().add(body);
        }
        return message;
    }

    public Object readValue(DataInputStream in) throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case 0x00:
                return in.readDouble();
            case 0x01:
                return in.readUnsignedByte() != 0;
            case 0x02:
                return readUTF(in, in.readUnsignedShort());
            case 0x03:
                // register runs before readMembers, so a member that refers back to this object
                // finds it at its index; the object is anonymous and dynamic, with no sealed
                // members.
                return readMembers(in, register(new AMFTypedObject(new AMFClassDefinition("", true, false, Collections.emptyList()))));
            case 0x05:
            case 0x06:
                return null;
            case 0x07: {
                int index = in.readUnsignedShort();
                // Indexes count from zero in registration order, so with two objects read so far
                // only 0 and 1 resolve.
                if (index >= context.amf0Objects.size()) {
                    throw new IOException("Reference to unknown object " + index);
                }
                return new AMFReference((AMFValue) context.amf0Objects.get(index));
            }
            case 0x08:
                // The associative count is only a hint; the entries end with the object end marker.
                in.readInt();
                return readMembers(in, register(new AMFMixedArray()));
            case 0x0A: {
                AMFArray array = register(new AMFArray());
                // The count is unsigned: the bytes FF FF FF FF give 4294967295 rather than -1.
                long count = in.readInt() & 0xFFFFFFFFL;
                for (long i = 0; i < count; i++) {
                    array.add(readValue(in));
                }
                return array;
            }
            case 0x0B: {
                // The double holds milliseconds since the epoch; the cast drops any fraction, so
                // 1.5 becomes 1.
                Date date = new Date((long) in.readDouble());
                // The time zone is reserved and ignored.
                in.readShort();
                return date;
            }
            case 0x0C:
            case 0x0F:
                // Long strings and XML documents carry a 32-bit length instead of a 16-bit one.
                return readUTF(in, in.readInt());
            case 0x0D:
                return new AMFOpaqueValue("Unsupported");
            case 0x10: {
                String className = readUTF(in, in.readUnsignedShort());
                // Differs from 0x03 only by the class name before the members; the class
                // definition is not dynamic.
                return readMembers(in, register(new AMFTypedObject(new AMFClassDefinition(className, false, false, Collections.emptyList()))));
            }
            case 0x11:
                // The AMF3 value follows the marker directly and uses the AMF3 tables, not
                // amf0Objects.
                return amf3.readValue(in);
            default:
                throw new IOException("Unknown AMF0 type marker 0x" + Integer.toHexString(marker));
        }
    }

    private <T> T register(T value) {
        context.amf0Objects.add(value);
        return value;
    }

    /**
     * Name and value pairs up to an empty name followed by the object end marker (0x09).
     */
    private <T extends AMFMixedArray> T readMembers(DataInputStream in, T object) throws IOException {
        while (true) {
            String name = readUTF(in, in.readUnsignedShort());
            // An empty name marks the end, so the next byte must be 0x09; the bytes 00 00 09 close
            // an object.
            if (name.isEmpty()) {
                int end = in.readUnsignedByte();
                if (end != 0x09) {
                    throw new IOException("Expected the object end marker, found 0x" + Integer.toHexString(end));
                }
                return object;
            }
            object.put(name, readValue(in));
        }
    }

    /**
     * Reads exactly length bytes and decodes them as UTF-8; AMF3Reader uses it for its inline
     * strings too. A length of zero gives the empty string.
     */
    static String readUTF(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
