package ru.alvitor.tspuchecker;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

final class UpdateLinks {
    /**
     * Only a plain https link on the default port passes: on the updates site's host, or for
     * RuStore on rustore.ru and its subdomains.
     */
    static String validate(String url, boolean rustore) throws IOException {
        try {
            URI uri = new URI(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            boolean allowed = rustore ? host.equals("rustore.ru") || host.endsWith(".rustore.ru") : host.equals(new URI(ReleaseUpdates.ENDPOINT).getHost());
            if (allowed && "https".equals(uri.getScheme()) && uri.getRawUserInfo() == null && uri.getRawFragment() == null && uri.getPort() == -1) return url;
        } catch (Exception ignored) {}
        throw new IOException("Некорректная ссылка на обновление.");
    }

    static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }
}
