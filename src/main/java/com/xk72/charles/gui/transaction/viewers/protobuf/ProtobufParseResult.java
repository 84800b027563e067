package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.NoSuchMessageTypeException;

import java.util.List;

/**
 * The messages decoded from a body, with the registry and type used. The warning is why the body
 * had to be decoded raw (without its type), if it was.
 */
public class ProtobufParseResult {

    private final DescriptorRegistry registry;
    private final Descriptors.Descriptor descriptor;
    private final String typeName;
    private final boolean json;
    private final boolean delimited;
    private final List<Message> messages;
    /**
     * Null when the body decoded with its type.
     */
    private final Exception warning;

    public ProtobufParseResult(DescriptorRegistry registry, Descriptors.Descriptor descriptor, String typeName, boolean json, boolean delimited,
                               List<Message> messages, Exception warning) {
        this.registry = registry;
        this.descriptor = descriptor;
        this.typeName = typeName;
        this.json = json;
        this.delimited = delimited;
        this.messages = messages;
        this.warning = warning;
    }

    public DescriptorRegistry getRegistry() {
        return registry;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * The message type the body was decoded with.
     */
    public Descriptors.Descriptor getDescriptor() {
        return descriptor;
    }

    public boolean isJson() {
        // When true, the text tab prints JSON instead of protobuf text format.
        return json;
    }

    /**
     * Whether the body is a sequence of messages, each after its length.
     */
    public boolean isDelimited() {
        return delimited;
    }

    /**
     * The warning as the footer shows it, or null.
     */
    public String getWarning() {
        if (warning == null) {
            return null;
        }
        // A missing type is named in the text. Other warnings give their message, or toString when
        // the message is null, e.g. "The message type pkg.Order could not be found; showing the
        // raw fields."
        String reason = warning instanceof NoSuchMessageTypeException
                ? "The message type " + ((NoSuchMessageTypeException) warning).getMessageType() + " could not be found"
                : warning.getMessage() != null ? warning.getMessage() : warning.toString();
        return reason + "; showing the raw fields.";
    }
}
