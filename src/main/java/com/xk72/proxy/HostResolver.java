package com.xk72.proxy;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Looks up the hosts that the proxy connects to, as the DNS settings say: by the system, or by
 * asking an external DNS server; the addresses of one family first; and keeps what it found for a
 * while.
 */
public class HostResolver {

    /**
     * The DNS settings.
     */
    public interface Settings {

        /**
         * Whether IPv6 addresses are tried before IPv4 ones. If the host has no address of the
         * preferred family, the first address found is used.
         */
        boolean isPreferIPv6();

        /**
         * How long a host's addresses are kept; 0 keeps none.
         */
        int getCacheSeconds();

        /**
         * The DNS server to ask, as "host[:port]"; null for the system's lookup.
         */
        String getExternalResolver();
    }

    /**
     * The addresses found for one host, with the time they were found. Their age in the cache is
     * measured from that time.
     */
    private static final class Found {

        final long time = System.currentTimeMillis();
        final InetAddress[] addresses;

        Found(InetAddress[] addresses) {
            this.addresses = addresses;
        }
    }

    private volatile Settings settings;
    private final Map<String, Found> cache = new ConcurrentHashMap<>();

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * The address to connect to for the host: the first of the preferred family, if it has one.
     */
    public InetAddress resolve(String host) throws IOException {
        boolean preferIPv6 = settings != null && settings.isPreferIPv6();
        InetAddress[] addresses = lookUp(host);
        for (InetAddress address : addresses) {
            // The address family is compared with the preference, so when IPv6 is not preferred
            // the first IPv4 address wins.
            if (address instanceof Inet6Address == preferIPv6) {
                return address;
            }
        }
        // There is no address of the preferred family. The array is never empty: getAllByName
        // throws when nothing is found, and so does ask.
        return addresses[0];
    }

    private InetAddress[] lookUp(String host) throws IOException {
        String server = settings != null ? settings.getExternalResolver() : null;
        // a literal address is taken as it is
        if (Address.isDottedQuad(host) || host.contains(":")) {
            // A colon marks an IPv6 literal. Literals never go to the DNS server; getAllByName
            // reads them as they are.
            server = null;
        }
        // The server is part of the key, so changing the external resolver never reuses addresses
        // that another server gave.
        String key = server + " " + host;
        Found found = cache.get(key);
        long keep = settings != null ? settings.getCacheSeconds() * 1000L : 0;
        // With 0 seconds every lookup is fresh, because an age of 0 is already >= 0. With 60
        // seconds, an entry found 60000 ms ago is looked up again.
        if (found == null || System.currentTimeMillis() - found.time >= keep) {
            // A failed lookup throws before the put, so failures are never cached and an older
            // entry stays in place.
            found = new Found(server == null ? InetAddress.getAllByName(host) : ask(server, host));
            cache.put(key, found);
        }
        return found.addresses;
    }

    /**
     * Asks the DNS server for the host's A and AAAA records.
     */
    private static InetAddress[] ask(String server, String host) throws IOException {
        int colon = server.lastIndexOf(':');
        // A port is split off only at a single colon that is not first: "dns:5353" gives port
        // 5353. An IPv6 server has several colons and is taken whole, on the default DNS port.
        boolean port = colon > 0 && server.indexOf(':') == colon;
        SimpleResolver resolver = new SimpleResolver(port ? server.substring(0, colon) : server);
        resolver.setPort(port ? Integer.parseInt(server.substring(colon + 1)) : SimpleResolver.DEFAULT_PORT);
        // Relative to the root, the host is taken as a complete name.
        Name name = Name.fromString(host, Name.root);
        List<InetAddress> addresses = new ArrayList<>();
        // A answers go into the list before AAAA ones. That order decides which address comes
        // first when no address of the preferred family is found.
        for (int type : new int[] { Type.A, Type.AAAA }) {
            Message answer = resolver.send(Message.newQuery(Record.newRecord(name, type, DClass.IN)));
            // Other records in the answer section, such as CNAMEs, are skipped.
            for (Record record : answer.getSection(Section.ANSWER)) {
                if (record instanceof ARecord) {
                    // Keeping the host name on the address spares a reverse lookup later.
                    addresses.add(InetAddress.getByAddress(host, ((ARecord) record).getAddress().getAddress()));
                } else if (record instanceof AAAARecord) {
                    addresses.add(InetAddress.getByAddress(host, ((AAAARecord) record).getAddress().getAddress()));
                }
            }
        }
        // Throwing here keeps the rule that a lookup yields at least one address.
        if (addresses.isEmpty()) {
            throw new UnknownHostException(host + ": not known to the DNS server " + server);
        }
        return addresses.toArray(new InetAddress[0]);
    }
}
