package com.dalvilia.iptv;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Xtream input parsing: extracts username and password from a pasted link and
 * normalizes a server base (scheme, host and port).
 */
public final class Xtream {
    public static final Xtream INSTANCE = new Xtream();

    public static Creds parseLink(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        String link = StringsKt.trim((CharSequence) s).toString();
        if (StringsKt.contains(link, "username=", false) && StringsKt.contains(link, "password=", false)) {
            // java.net.URL needs a scheme, so one is prepended before parsing.
            if (!StringsKt.startsWith(link, "http", true)) {
                link = "http://".concat(link);
            }
            try {
                String query = new URL(link).getQuery();
                if (query == null) {
                    return null;
                }
                ArrayList<Pair<String, String>> pairs = new ArrayList<>();

                for (String part : query.split("&", -1)) {
                    int eq = part.indexOf('=');
                    // A part is kept only when the separator found by indexOf sits after at
                    // least one character. Its value is URL-decoded as UTF-8.
                    if (eq > 0) {
                        pairs.add(new Pair<>(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8")));
                    }
                }
                Map<String, String> params = MapsKt.toMap(pairs);

                String username = params.get("username");
                // Both parameters must be present; if either is missing, the result is null.
                if (username == null) return null;

                String password = params.get("password");
                if (password == null) return null;

                return new Creds(cleanBase(link), username, password);
            } catch (Exception e) {
                // Any parsing or decoding failure also gives null.
                return null;
            }
        }
        return null;
    }

    private Xtream() {
    }

    public static String cleanBase(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // Spaces are stripped through String.replace before the empty check and the scheme check.
        String s = StringsKt.trim((CharSequence) input).toString().replace(" ", "");
        if (s.length() == 0) {
            return s;
        }
        if (!StringsKt.startsWith(s, "http://", true) && !StringsKt.startsWith(s, "https://", true)) {
            s = "http://".concat(s);
        }
        try {
            URL url = new URL(s);
            return url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "");
        } catch (Exception e) {
            // A string that java.net.URL cannot parse is returned with its scheme added, passed
            // through StringsKt.trimEnd with '/'.
            return StringsKt.trimEnd(s, '/');
        }
    }
}
