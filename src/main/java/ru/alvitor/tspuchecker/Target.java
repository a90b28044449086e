package ru.alvitor.tspuchecker;

import java.net.IDN;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What the user asked to check. In web mode 80 and 443 are always measured, so extraPorts holds
 * only the other entered ports; in server mode it holds every entered port.
 */
final class Target {
    /**
     * Text that InetAddress parses as a literal: only such text reaches it, so it never makes a
     * DNS lookup.
     */
    static final String LITERAL_ADDRESS = "[0-9]{1,3}(?:\\.[0-9]{1,3}){3}|[0-9a-fA-F.]*:[0-9a-fA-F:.]*";
    private static final String[] NOT_PUBLIC = {"0.0.0.0/8", "100.64.0.0/10", "192.0.0.0/24", "198.18.0.0/15", "240.0.0.0/4", "fc00::/7"};
    final String host;
    final boolean web;
    final List<Integer> extraPorts;

    Target(String hostOrUrl, boolean web, String ports) {
        host = host(hostOrUrl);
        this.web = web;
        List<Integer> parsed = new ArrayList<>();
        for (String part : ports.trim().split("[,;\\s]+")) {
            if (part.isEmpty()) continue;
            int port;
            try { port = Integer.parseInt(part); } catch (NumberFormatException error) { port = 0; }
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Порт «" + part + "» указан неверно: нужно число от 1 до 65535.");
            if (!parsed.contains(port) && !(web && (port == 80 || port == 443))) parsed.add(port);
        }
        if (!web && parsed.isEmpty()) throw new IllegalArgumentException("Укажите хотя бы один порт сервера.");
        extraPorts = Collections.unmodifiableList(parsed);
    }

    List<Integer> ports() {
        List<Integer> all = new ArrayList<>();
        if (web) { all.add(80); all.add(443); }
        all.addAll(extraPorts);
        return all;
    }

    /**
     * Takes a bare name, an IP address or an http(s) URL and returns the host in lower-case ASCII,
     * an IPv6 address without brackets. No DNS lookup is made.
     */
    static String host(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Укажите адрес сайта или сервера.");
        int scheme = text.indexOf("://");
        if (scheme >= 0) {
            String name = text.substring(0, scheme).toLowerCase(Locale.ROOT);
            if (!name.equals("http") && !name.equals("https")) throw new IllegalArgumentException("Поддерживаются только адреса http и https.");
            text = text.substring(scheme + 3);
        }
        String authority = text.split("[/?#]", 2)[0], host, port = "";
        if (authority.startsWith("[") && authority.indexOf(']') > 0) {
            host = authority.substring(1, authority.indexOf(']'));
            port = authority.substring(authority.indexOf(']') + 1);
        } else if (authority.indexOf(':') != authority.lastIndexOf(':')) host = authority;
        else {
            int colon = authority.indexOf(':');
            host = colon < 0 ? authority : authority.substring(0, colon);
            if (colon >= 0) port = authority.substring(colon);
        }
        if (!port.isEmpty() && !port.matches(":[0-9]{1,5}")) throw bad();
        if (host.contains(":")) {
            // Only hex digits, colons and dots reach the parser, so this is never a DNS lookup.
            if (!host.matches("[0-9a-fA-F:.]+")) throw bad();
            try { InetAddress.getByName(host); } catch (Exception error) { throw bad(); }
            return host.toLowerCase(Locale.ROOT);
        }
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        try { host = IDN.toASCII(host).toLowerCase(Locale.ROOT); } catch (IllegalArgumentException error) { throw bad(); }
        if (host.length() > 253 || !host.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*")) throw bad();
        return host;
    }

    private static IllegalArgumentException bad() { return new IllegalArgumentException("Адрес указан неверно. Введите домен, IP-адрес или ссылку http(s)."); }

    /**
     * The ports field of a web check as the user saw it: "80, 443" and the stored extra ports.
     */
    static String sitePortDraft(String storedExtras) {
        return storedExtras == null || storedExtras.isBlank() ? "80, 443" : "80, 443, " + storedExtras.trim();
    }

    static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        for (String range : NOT_PUBLIC) if (inCidr(address, range)) return false;
        return true;
    }

    /**
     * "a/n" or a bare address. A family mismatch or text that is no address gives false.
     */
    static boolean inCidr(InetAddress address, String cidr) {
        String[] parts = cidr.trim().split("/", 2);
        if (!parts[0].matches(LITERAL_ADDRESS)) return false;
        try {
            byte[] network = InetAddress.getByName(parts[0]).getAddress(), value = address.getAddress();
            int bits = parts.length == 1 ? network.length * 8 : Integer.parseInt(parts[1]);
            if (network.length != value.length || bits < 0 || bits > network.length * 8) return false;
            for (int i = 0; i < bits; i++) if (((network[i / 8] ^ value[i / 8]) & (0x80 >> (i % 8))) != 0) return false;
            return true;
        } catch (Exception error) {
            return false;
        }
    }
}
