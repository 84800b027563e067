/*
 * Stand-in for a third-party SWF reader, which has no Maven coordinates. Only the parts the SWF
 * viewer calls: the tag list of a movie and the font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.swf.reader;

/**
 * A tag of a SWF file.
 */
public class SWFTag {

    final int code;
    int size;

    SWFTag(int code) {
        this.code = code;
    }

    /**
     * The size of the tag in the file, its record header included.
     */
    public int getRecordSize() {
        return size;
    }

    @Override
    public String toString() {
        return "Tag " + code + " (" + size + " bytes)";
    }
}
