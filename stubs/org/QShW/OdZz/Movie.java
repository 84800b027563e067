/*
 * Stand-in for a relocated third-party SWF reader (the obfuscated package org.QShW.OdZz, which
 * has no Maven coordinates). Only the parts the SWF viewer calls: the tag list of a movie and the
 * font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.QShW.OdZz;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie read by tQIC.
 */
public class Movie {

    final List<cTQd> tags = new ArrayList<>();

    /**
     * The tags in file order, the End tag left out.
     */
    public Iterable<cTQd> wHZk() {
        return tags;
    }
}
