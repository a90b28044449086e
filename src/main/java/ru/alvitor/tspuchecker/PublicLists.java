/*
 * Looks up a domain and its resolved addresses in several public blocklists fetched as plain text,
 * one source at a time, and adds one summary row saying how many sources could be read and how
 * many matched. Each connection's disconnect is handed to the run control while open and released
 * afterwards, and control.check is called between sources, every 1024 characters read and after a
 * failure. All sources share a 45-second budget counted from the start of check. A source that
 * answers non-200, times out or breaks the size limits counts as unavailable instead of failing
 * the run.
 */
package ru.alvitor.tspuchecker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class PublicLists {
    /**
     * Each entry holds a display name, a path appended to the download host, and the line format,
     * domain or ip, that matches applies.
     */
    private static final String[][] SOURCES = {
            {"AbbeyLubber · домены", "AbbeyLubber/ru-blocklist-aggregator/main/blocked/rkn-domain.txt", "domain"},
            {"AbbeyLubber · IPv4", "AbbeyLubber/ru-blocklist-aggregator/main/blocked/ipv4.txt", "ip"},
            {"AbbeyLubber · IPv6", "AbbeyLubber/ru-blocklist-aggregator/main/blocked/ipv6.txt", "ip"},
            {"runetfreedom · ru-blocked", "runetfreedom/russia-blocked-geoip/release/text/ru-blocked.txt", "ip"},
            {"runetfreedom · community", "runetfreedom/russia-blocked-geoip/release/text/ru-blocked-community.txt", "ip"},
            {"jinndi · IPv4", "jinndi/geoip-ru-ipset/main/data/ru-blocked.txt", "ip"}
    };
    private final RunControl control;
    private final Diagnostics.Observer observer;

    PublicLists(RunControl control, Diagnostics.Observer observer) {
        this.control = control;
        this.observer = observer;
    }

    void check(String domain, InetAddress[] addresses, List<String> rows) throws Exception {
        long started = System.nanoTime();
        int available = 0, matched = 0;
        for (String[] s : SOURCES) {
            control.check();
            // Once the shared budget is spent, the remaining sources are skipped and not counted
            // in the total of readable ones.
            if (Diagnostics.elapsed(started) > 45_000) break;
            observer.stage("Списки · " + s[0]);
            boolean found = false;
            String url = "https://raw.githubusercontent.com/" + s[1];
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            Closeable closeable = c::disconnect;
            control.track(closeable);
            try {
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(4_000);
                c.setReadTimeout(4_000);
                if (c.getResponseCode() != 200) throw new IOException();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder current=new StringBuilder();long characters=0;int read;
                    while ((read=reader.read())!=-1) {
                        // More than 100 Mi characters, a line over 2048 characters, or the spent
                        // budget marks the source unavailable.
                        if(++characters>100L*1024*1024||current.length()>2048||Diagnostics.elapsed(started)>45_000)
                            throw new IOException();
                        if((characters&1023)==0)control.check();
                        if(read=='\n'){
                            if(matches(current.toString(),s[2],domain,addresses))found=true;
                            current.setLength(0);
                        }else current.append((char)read);
                    }
                    // A last line without a trailing newline is still tested.
                    if(current.length()>0&&matches(current.toString(),s[2],domain,addresses))found=true;
                }
                available++;if(found)matched++;
                observer.log(s[0] + ": " + (found ? "есть совпадение" : "нет совпадений"));
            } catch (IOException e) {
                control.check();
                observer.log(s[0] + ": источник недоступен");
            } finally {
                c.disconnect();
                control.release(closeable);
            }
        }
        rows.add("Публичные списки\nИсточников: " + available + "/" + SOURCES.length + " · совпадений: " + matched);
    }

    /**
     * Domain lines match the domain itself or any subdomain, after a leading wildcard is dropped:
     * for "*.example.org", both example.org and a.example.org match, but badexample.org does not.
     */
    static boolean matches(String line, String format, String domain, InetAddress[] addresses) {
        String value = line.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.startsWith("#")) return false;
        if (format.equals("domain")) {
            if (value.startsWith("*.")) value = value.substring(2);
            return domain.equals(value) || domain.endsWith("." + value);
        }
        // Address lines must be hex digits, dots and colons with an optional /prefix; anything
        // else, such as text after the address, makes the line not match.
        if (!value.matches("[a-f0-9:.]+(?:/[0-9]{1,3})?")) return false;
        for (InetAddress address : addresses) if (Target.inCidr(address, value)) return true;
        return false;
    }
}
