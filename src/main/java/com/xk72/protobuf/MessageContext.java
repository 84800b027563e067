package com.xk72.protobuf;

/**
 * What the nodes of a decoded message need from its decode: the registry its types came from,
 * which also resolves the types named inside google.protobuf.Any values.
 */
public class MessageContext {

    /**
     * Shared by every node of one decode, so an Any nested anywhere resolves against the same
     * types.
     */
    private final DescriptorRegistry registry;

    public MessageContext(DescriptorRegistry registry) {
        this.registry = registry;
    }

    public DescriptorRegistry getRegistry() {
        return registry;
    }
}
