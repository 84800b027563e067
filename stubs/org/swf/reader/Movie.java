/*
 * Stand-in for a third-party SWF reader, which has no Maven coordinates. Only the parts the SWF
 * viewer calls: the tag list of a movie and the font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.swf.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie read by SWFReader.
 */
public class Movie {

    final List<SWFTag> tags = new ArrayList<>();

    /**
     * The tags in file order, the End tag left out.
     */
    public Iterable<SWFTag> getTags() {
        return tags;
    }
}
