/*
 * Stand-in for a relocated third-party SWF reader (the obfuscated package org.QShW.OdZz, which
 * has no Maven coordinates). Only the parts the SWF viewer calls: the tag list of a movie and the
 * font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.QShW.OdZz;

/**
 * A tag of a SWF file.
 */
public class cTQd {

    final int code;
    int size;

    cTQd(int code) {
        this.code = code;
    }

    /**
     * The size of the tag in the file, its record header included.
     */
    public int wHZk() {
        return size;
    }

    @Override
    public String toString() {
        return "Tag " + code + " (" + size + " bytes)";
    }
}
