/*
 * Turns a network's transport flags into a short Russian label plus a VPN flag, treating null
 * capabilities as no connection.
 */
package ru.alvitor.tspuchecker;

import android.net.NetworkCapabilities;

final class NetworkStatus {
    final String title;
    final boolean vpn;

    NetworkStatus(String title, boolean vpn) {
        this.title = title;
        this.vpn = vpn;
    }

    static NetworkStatus from(NetworkCapabilities c) {
        if (c == null) return new NetworkStatus("Нет подключения", false);
        return of(c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                c.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    static NetworkStatus of(boolean wifi, boolean cellular, boolean ethernet, boolean vpn) {
        // Wi-Fi takes priority over cellular and cellular over Ethernet; with none of them a VPN
        // alone is labelled VPN, and a VPN on top of a base adds a suffix, e.g. Wi-Fi with VPN
        // gives "Wi-Fi · VPN".
        String base = wifi ? "Wi-Fi" : cellular ? "Мобильная сеть" : ethernet ? "Ethernet" : "";
        if (base.isEmpty()) base = vpn ? "VPN" : "Сеть подключена";
        else base += vpn ? " · VPN" : "";
        return new NetworkStatus(base, vpn);
    }
}
