package com.xk72.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes objects to XML files and reads them back. The elements are named by class, so a file can be
 * read without knowing what it holds.
 */
public final class XStreamFiles {

    private XStreamFiles() {
    }

    /**
     * A new instance per call, so no setting carries between reads and writes.
     */
    private static XStream xstream() {
        // made through their constructors, so fields missing from a file keep their defaults
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.addPermission(AnyTypePermission.ANY);
        return xstream;
    }

    /**
     * Returns whatever type the file names, and the caller casts it.
     */
    public static Object read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return xstream().fromXML(in);
        }
    }

    public static void write(File file, Object object) throws Exception {
        // An existing file is overwritten, and the stream is closed even when writing fails, so
        // the file may hold only part of the XML.
        try (OutputStream out = new FileOutputStream(file)) {
            xstream().toXML(object, out);
        }
    }
}
