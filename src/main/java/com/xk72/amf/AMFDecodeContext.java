package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The reference tables of a decode: values sent once and referred to later by index. AMF0 has
 * one table of objects; AMF3 has tables of strings, objects and class definitions. A remoting
 * message resets them before each header and body.
 */
public class AMFDecodeContext {

    /**
     * An index in the stream is a position in one of these lists, so values must be added in the
     * order they are sent.
     */
    public final List<Object> amf0Objects = new ArrayList<>();
    public final List<String> amf3Strings = new ArrayList<>();
    public final List<Object> amf3Objects = new ArrayList<>();
    public final List<AMFClassDefinition> amf3Traits = new ArrayList<>();

    public void reset() {
        amf0Objects.clear();
        amf3Strings.clear();
        amf3Objects.clear();
        amf3Traits.clear();
    }
}
