package com.xk72.protobuf;

import com.google.protobuf.Descriptors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The message types of a set of descriptor files, by full name, over a base registry whose types
 * it also knows.
 */
public class DescriptorRegistry {

    private final DescriptorRegistry base;
    private final List<Descriptors.FileDescriptor> files;
    private final Map<String, Descriptors.Descriptor> types = new LinkedHashMap<>();

    public DescriptorRegistry(DescriptorRegistry base, List<Descriptors.FileDescriptor> files) {
        this.base = base;
        this.files = files;
        for (Descriptors.FileDescriptor file : files) {
            // A file lists only its top-level types. addType adds the nested ones, so
            // "pkg.Outer.Inner" is found too.
            for (Descriptors.Descriptor type : file.getMessageTypes()) {
                addType(type);
            }
        }
    }

    private void addType(Descriptors.Descriptor type) {
        // A later type with the same full name replaces an earlier one.
        types.put(type.getFullName(), type);
        for (Descriptors.Descriptor nested : type.getNestedTypes()) {
            addType(nested);
        }
    }

    /**
     * The parser of a type given by its full name (a leading '.' is allowed); the raw parser for
     * null.
     */
    public MessageTypeParser findMessageType(String name) throws NoSuchMessageTypeException {
        if (name == null) {
            return MessageTypeParser.raw();
        }
        // Type names inside descriptors are fully qualified with a leading dot, e.g.
        // ".example.Person", so both forms are accepted.
        Descriptors.Descriptor type = find(name.startsWith(".") ? name.substring(1) : name);
        if (type == null) {
            throw new NoSuchMessageTypeException(name);
        }
        return new MessageTypeParser(type, false);
    }

    private Descriptors.Descriptor find(String fullName) {
        Descriptors.Descriptor type = types.get(fullName);
        // This registry's types shadow the base's types of the same name.
        return type != null || base == null ? type : base.find(fullName);
    }

    /**
     * The files of this registry and its base, for resolving the imports of new files.
     */
    List<Descriptors.FileDescriptor> getFiles() {
        // A new list, so callers can't change this registry's files. The base's files come after
        // its own.
        List<Descriptors.FileDescriptor> all = new ArrayList<>(files);
        if (base != null) {
            all.addAll(base.getFiles());
        }
        return all;
    }

    /**
     * Every message type known, this registry's first.
     */
    public Iterable<Descriptors.Descriptor> getDescriptors() {
        List<Descriptors.Descriptor> all = new ArrayList<>(types.values());
        if (base != null) {
            for (Descriptors.Descriptor type : base.getDescriptors()) {
                all.add(type);
            }
        }
        return all;
    }
}
