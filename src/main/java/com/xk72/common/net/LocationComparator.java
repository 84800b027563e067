/*
 * Orders LocationPattern objects by their Location: a null location sorts first, then host and
 * port, protocol, path and query are compared in that order, each treating null as smallest.
 */
package com.xk72.common.net;

import java.util.Comparator;

public final class LocationComparator implements Comparator {
    private static int compareStrings(String s1, String s2) {
        if (s1 == null && s2 == null)
            return 0;
        if (s1 == null)
            return -1;
        if (s2 == null)
            return 1;
        return s1.compareTo(s2);
    }

    public final int compare(Object o1, Object o2) {
        // Arguments must be LocationPattern instances; anything else throws ClassCastException.
        com.xk72.common.net.LocationPattern ttp1 = (com.xk72.common.net.LocationPattern)o1;
        com.xk72.common.net.LocationPattern ttp2 = (com.xk72.common.net.LocationPattern)o2;

        // null first
        Location l1 = ttp1.getLocation();
        Location l2 = ttp2.getLocation();
        // Gives -1 when only l1 is null, 1 when only l2 is null, otherwise 0.
        int i = ((l1 == null && l2 == null) ? 0 : ((l1 == null) ? -1 : ((l2 == null) ? 1 : 0)));
        if (i != 0)
            return i;
        // both null
        if (l1 == null)
            return 0;

        // host next
        i = compareStrings(ttp1.getLocation().getHostAndPort(), ttp2.getLocation().getHostAndPort());
        // Host decides before the rest: a.com with path /z sorts before b.com with path /a.
        if (i != 0)
            return i;

        // protocol next
        i = compareStrings(ttp1.getLocation().getProtocol(), ttp2.getLocation().getProtocol());
        if (i != 0)
            return i;

        // path next
        i = compareStrings(ttp1.getLocation().getPath(), ttp2.getLocation().getPath());
        if (i != 0)
            return i;

        // query next
        i = compareStrings(ttp1.getLocation().getQuery(), ttp2.getLocation().getQuery());
        if (i != 0)
            return i;

        return 0;
    }
}
