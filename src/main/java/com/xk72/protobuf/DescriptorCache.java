/*
 * Turns serialized FileDescriptorSet data, read from a DescriptorSource, into DescriptorRegistry
 * objects layered over a base registry, and caches each result by location. loadRegistry checks
 * the cache against the caller's TTL; otherwise it opens and parses the set. It then builds each
 * file descriptor depth-first so that its imports exist first, taking files that are already built
 * from the base registry. The cache map is read and written only inside the synchronized
 * loadRegistry.
 */
package com.xk72.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DurationProto;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.SourceContextProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeProto;
import com.google.protobuf.WrappersProto;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads descriptor sets from their locations into registries, and keeps them for a while so a
 * location is not fetched again for every message.
 */
public class DescriptorCache {

    private final DescriptorSource source;
    /**
     * This registry has no base and holds the well-known types bundled with the protobuf library,
     * so sets that import google/protobuf files can use it as their base.
     */
    private final DescriptorRegistry defaultRegistry = new DescriptorRegistry(null, Arrays.asList(
            AnyProto.getDescriptor(), ApiProto.getDescriptor(), DescriptorProtos.getDescriptor(),
            DurationProto.getDescriptor(), EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(),
            SourceContextProto.getDescriptor(), StructProto.getDescriptor(), TimestampProto.getDescriptor(),
            TypeProto.getDescriptor(), WrappersProto.getDescriptor()));
    /**
     * Entries are keyed by location string. Each one holds the registry built then and its load
     * time in milliseconds.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    private static final class Entry {
        final DescriptorRegistry registry;
        final long loaded;

        Entry(DescriptorRegistry registry, long loaded) {
            this.registry = registry;
            this.loaded = loaded;
        }
    }

    public DescriptorCache(DescriptorSource source) {
        this.source = source;
    }

    /**
     * The well-known types (google/protobuf/*.proto).
     */
    public DescriptorRegistry getDefaultRegistry() {
        return defaultRegistry;
    }

    /**
     * The registry of the descriptor set at a location, over the base registry. With caching on,
     * a set loaded less than heuristicTTL seconds ago is used again.
     */
    public synchronized DescriptorRegistry loadRegistry(DescriptorRegistry base, boolean cacheDescriptors, long heuristicTTL,
                                                        String location) throws IOException, URISyntaxException, Descriptors.DescriptorValidationException {
        Entry entry = entries.get(location);
        long now = System.currentTimeMillis();
        // heuristicTTL is in seconds while loaded is in milliseconds. With a TTL of 60, an entry
        // loaded 30000 ms ago is reused and one loaded 60000 ms ago is not; a TTL of 0 or less
        // never reuses. An entry is matched by location alone, so the base passed in this call is
        // not compared.
        if (cacheDescriptors && entry != null && now - entry.loaded < heuristicTTL * 1000) {
            return entry.registry;
        }
        DescriptorProtos.FileDescriptorSet set;
        // try-with-resources closes the stream even when parsing throws. A failure from open or
        // parseFrom reaches the caller and leaves the cache unchanged.
        try (InputStream in = source.open(location)) {
            set = DescriptorProtos.FileDescriptorSet.parseFrom(in);
        }
        DescriptorRegistry registry = new DescriptorRegistry(base, build(set, base));
        if (cacheDescriptors) {
            entries.put(location, new Entry(registry, now));
        } else {
            // With caching off, any older entry for this location is dropped, so a later cached
            // call loads the set again.
            entries.remove(location);
        }
        return registry;
    }

    /**
     * Builds the files of the set, each after the files it imports; an import not in the set is
     * taken from the base registry.
     */
    private static List<Descriptors.FileDescriptor> build(DescriptorProtos.FileDescriptorSet set, DescriptorRegistry base)
            throws Descriptors.DescriptorValidationException {
        // The LinkedHashMap keeps the set's file order for the result. A repeated file name keeps
        // the last proto but its first position.
        Map<String, DescriptorProtos.FileDescriptorProto> protos = new LinkedHashMap<>();
        for (DescriptorProtos.FileDescriptorProto proto : set.getFileList()) {
            protos.put(proto.getName(), proto);
        }
        Map<String, Descriptors.FileDescriptor> built = new HashMap<>();
        // Seeding the built map with the base's files lets an import such as
        // google/protobuf/timestamp.proto resolve without being in the set. A set file with the
        // same name as a base file is taken from the base rather than built.
        if (base != null) {
            for (Descriptors.FileDescriptor file : base.getFiles()) {
                built.put(file.getName(), file);
            }
        }
        List<Descriptors.FileDescriptor> files = new ArrayList<>();
        for (String name : protos.keySet()) {
            files.add(build(name, protos, built));
        }
        return files;
    }

    private static Descriptors.FileDescriptor build(String name, Map<String, DescriptorProtos.FileDescriptorProto> protos,
                                                    Map<String, Descriptors.FileDescriptor> built) throws Descriptors.DescriptorValidationException {
        // Memoizes the result, so a file imported by several others is built once and they all
        // share one FileDescriptor.
        Descriptors.FileDescriptor file = built.get(name);
        if (file != null) {
            return file;
        }
        DescriptorProtos.FileDescriptorProto proto = protos.get(name);
        if (proto == null) {
            // This is raised when an import is in neither the set nor the base.
            throw new IllegalArgumentException("The descriptor set lacks the imported file " + name);
        }
        List<Descriptors.FileDescriptor> dependencies = new ArrayList<>();
        // Dependencies are built depth-first: if a.proto imports b.proto, which imports c.proto,
        // then c is built first, then b, then a.
        for (String dependency : proto.getDependencyList()) {
            dependencies.add(build(dependency, protos, built));
        }
        // buildFrom checks the proto against its dependencies and throws
        // DescriptorValidationException, for example when a field refers to a type it cannot find.
        file = Descriptors.FileDescriptor.buildFrom(proto, dependencies.toArray(new Descriptors.FileDescriptor[0]));
        built.put(name, file);
        return file;
    }
}
