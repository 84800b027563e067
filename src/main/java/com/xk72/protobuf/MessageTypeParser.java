package com.xk72.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses messages of one type. The raw parser has no type: it parses as google.protobuf.Empty,
 * so every field comes out as an unknown field with its number and wire value.
 */
public class MessageTypeParser {

    private final Descriptors.Descriptor descriptor;
    private final boolean raw;

    MessageTypeParser(Descriptors.Descriptor descriptor, boolean raw) {
        this.descriptor = descriptor;
        this.raw = raw;
    }

    static MessageTypeParser raw() {
        // Empty has no fields, so every field of the input is kept as unknown instead of being
        // dropped or failing.
        return new MessageTypeParser(Empty.getDescriptor(), true);
    }

    public Message parseJson(JsonFormat.TypeRegistry typeRegistry, Reader reader) throws IOException {
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
        // The parser rejects a JSON field that the descriptor lacks. The types inside Any values
        // are looked up in typeRegistry.
        JsonFormat.parser().usingTypeRegistry(typeRegistry).merge(reader, builder);
        return builder.build();
    }

    /**
     * One message filling the stream, or a sequence of messages each prefixed with its varint
     * length (delimited).
     */
    public List<Message> parse(InputStream in, boolean delimited) throws IOException {
        List<Message> messages = new ArrayList<>();
        if (!delimited) {
            // Reads to the end of the stream. An empty stream gives one message with every field
            // unset.
            messages.add(DynamicMessage.parseFrom(descriptor, in));
            return messages;
        }
        while (true) {
            DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
            // False at the end of the stream before a length prefix, which ends the list. A stream
            // cut inside a message throws.
            if (!builder.mergeDelimitedFrom(in)) {
                return messages;
            }
            messages.add(builder.build());
        }
    }

    public Descriptors.Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The full name of the type, e.g. "example.Person".
     */
    public String getTypeName() {
        // Null for the raw parser, even though its descriptor is Empty's.
        return raw ? null : descriptor.getFullName();
    }

    public boolean isRaw() {
        return raw;
    }
}
