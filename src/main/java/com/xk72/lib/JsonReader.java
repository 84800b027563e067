/*
 * Wraps Gson's streaming JSON reader so callers can walk tokens without handling IOException. Each
 * method makes one delegated call, and @SneakyThrows lets the checked exception propagate without
 * being declared. The null-aware readers peek first and consume a JSON null themselves, returning
 * null or -1 instead of letting Gson throw on the unexpected token.
 */
package com.xk72.lib;

import com.google.gson.stream.JsonToken;

import java.io.Reader;

import lombok.SneakyThrows;

/**
 * A streaming JSON reader whose methods throw no checked exception, and that reads a JSON null
 * where a string, port or duration may be missing.
 */
public class JsonReader {

    /**
     * The Gson reader wraps the Reader given to the constructor, so close() closes that Reader
     * too.
     */
    private final com.google.gson.stream.JsonReader reader;

    public JsonReader(Reader in) {
        reader = new com.google.gson.stream.JsonReader(in);
    }

    @SneakyThrows
    public void beginArray() {
        reader.beginArray();
    }

    @SneakyThrows
    public void endArray() {
        reader.endArray();
    }

    @SneakyThrows
    public void beginObject() {
        reader.beginObject();
    }

    @SneakyThrows
    public void endObject() {
        reader.endObject();
    }

    @SneakyThrows
    public boolean hasNext() {
        return reader.hasNext();
    }

    @SneakyThrows
    public String nextName() {
        return reader.nextName();
    }

    @SneakyThrows
    public String nextString() {
        return reader.nextString();
    }

    @SneakyThrows
    public String nextStringOrNull() {
        // Gson's nextString throws on a NULL token, so the null has to be consumed with nextNull
        // to move past it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    @SneakyThrows
    public int nextInt() {
        return reader.nextInt();
    }

    @SneakyThrows
    public long nextLong() {
        return reader.nextLong();
    }

    @SneakyThrows
    public boolean nextBoolean() {
        return reader.nextBoolean();
    }

    /**
     * A port number, or -1 for null.
     */
    public int nextPortNumber() {
        return nextIntOrMinusOne();
    }

    /**
     * A duration in milliseconds, or -1 for null.
     */
    public int nextDuration() {
        return nextIntOrMinusOne();
    }

    @SneakyThrows
    private int nextIntOrMinusOne() {
        // This is shared by nextPortNumber and nextDuration: {"port": null} gives -1 and {"port":
        // 8080} gives 8080.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return -1;
        }
        return reader.nextInt();
    }

    @SneakyThrows
    public void skipValue() {
        reader.skipValue();
    }

    @SneakyThrows
    public void close() {
        reader.close();
    }
}
