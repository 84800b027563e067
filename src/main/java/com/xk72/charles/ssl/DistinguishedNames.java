package com.xk72.charles.ssl;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Display names for X.500 distinguished names.
 */
public class DistinguishedNames {

    public DistinguishedNames() {
        // Do nothing
    }

    /**
     * Returns the common name (the first CN as the DN is written), or the whole DN if it has none.
     */
    public static String getDisplayName(X500Principal principal) {
        String dn = principal.getName();
        try {
            // For example, "CN=a,OU=b,CN=c" returns "a", because the loop reaches "CN=a" first.
            List<Rdn> rdns = new LdapName(dn).getRdns();
            // LdapName lists the RDNs from right to left.
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("CN".equalsIgnoreCase(rdns.get(i).getType())) {
                    return String.valueOf(rdns.get(i).getValue());
                }
            }
        } catch (InvalidNameException e) {
            // Falls back to the whole DN
        }
        // Also reached when the DN parses but has no CN.
        return dn;
    }

}
