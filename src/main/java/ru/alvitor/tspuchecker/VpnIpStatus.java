package ru.alvitor.tspuchecker;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The address the checker site sees. One seen on a network without VPN is kept as the address
 * without VPN, so that it can be compared with the one seen while a VPN is on.
 */
final class VpnIpStatus {
    static final class Address {
        final String value;
        Address(String value) { this.value = value; }
    }

    volatile long revision;
    volatile boolean loading;
    volatile Address original, current;
    private volatile NetworkStatus network;
    private volatile boolean failed, connected;
    private String probedNetwork = "";

    /**
     * Without fullProbe the site is asked only when the active network changed since the last probe.
     */
    synchronized void refresh(ConnectivityManager manager, boolean fullProbe) {
        Network active = manager.getActiveNetwork();
        NetworkStatus status = NetworkStatus.from(active == null ? null : manager.getNetworkCapabilities(active));
        String key = active + " " + status.title;
        boolean changed = !key.equals(probedNetwork);
        network = status;
        connected = active != null;
        if (loading || !fullProbe && !changed) { if (changed) revision++; return; }
        probedNetwork = key;
        current = null;
        failed = false;
        loading = connected;
        revision++;
        if (!connected) return;
        Thread thread = new Thread(() -> {
            String seen = null;
            try { seen = lookup(); } catch (Exception ignored) {}
            synchronized (VpnIpStatus.this) {
                if (seen != null) current = new Address(seen);
                if (seen != null && !status.vpn) original = current;
                failed = seen == null;
                loading = false;
                revision++;
            }
        }, "vpn-ip");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Goes directly, with no proxy, so the site sees the device's own route. The reply is capped
     * at 4 KiB and must name an IP address.
     */
    static String lookup() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ClientApi.BASE + "/api/v1/client-ip").openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("IP не определён.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1; ) { if (bytes.size() + read > 4096) throw new IOException("Слишком длинный ответ сайта."); bytes.write(buffer, 0, read); }
            }
            String ip = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getString("ip");
            if (!ip.matches(Target.LITERAL_ADDRESS)) throw new IOException("Некорректный ответ сайта.");
            return InetAddress.getByName(ip).getHostAddress();
        } finally { connection.disconnect(); }
    }

    String note() {
        NetworkStatus status = network;
        Address now = current, before = original;
        if (status == null || loading) return "";
        if (!connected) return "Нет подключения к сети.";
        if (now == null) return failed ? "Не удалось определить IP. Проверьте подключение и обновите." : "";
        if (!status.vpn) return "VPN выключен: сайты видят этот адрес.";
        if (before == null) return "VPN включён. Чтобы сравнить адреса, узнайте IP без VPN: выключите VPN и обновите.";
        if (before.value.equals(now.value)) return "VPN включён, но адрес не изменился: сайты видят ваш IP без VPN.";
        return "VPN включён: сайты видят адрес VPN, а не ваш.";
    }
}
