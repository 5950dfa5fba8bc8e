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
                Iterable parts = java.util.Arrays.asList(query.split("&", -1));
                ArrayList arrayList = new ArrayList<>();

                for (String s2 : (Iterable<String>) parts) {
                    int eq = s2.indexOf('=');
                    // A part is kept only when the separator found by indexOf sits after at
                    // least one character. Its value is URL-decoded as UTF-8.
                    Pair pair = eq <= 0 ? null : new Pair(
                            s2.substring(0, eq),
                            URLDecoder.decode(s2.substring(eq + 1), "UTF-8")
                    );
                    if (pair != null) {
                        arrayList.add(pair);
                    }
                }
                Map params = MapsKt.toMap(arrayList);

                String s2 = (String) params.get("username");
                // Both parameters must be present; if either is missing, the result is null.
                if (s2 == null) return null;

                String s3 = (String) params.get("password");
                if (s3 == null) return null;

                return new Creds(cleanBase(link), s2, s3);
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
        String str = StringsKt.trim((CharSequence) input).toString();
        String empty = "";
        // Spaces are stripped through String.replace before the empty check and the scheme check.
        String s = str.replace(" ", "");
        if (s.length() == 0) {
            return s;
        }
        if (!StringsKt.startsWith(s, "http://", true) && !StringsKt.startsWith(s, "https://", true)) {
            s = "http://".concat(s);
        }
        try {
            URL url = new URL(s);
            StringBuilder sb = new StringBuilder();
            sb.append(url.getProtocol());
            sb.append("://");
            sb.append(url.getHost());
            sb.append(url.getPort() > 0 ? ":" + url.getPort() : empty);
            return sb.toString();
        } catch (Exception e) {
            // A string that java.net.URL cannot parse is returned with its scheme added, passed
            // through StringsKt.trimEnd with '/'.
            return StringsKt.trimEnd(s, '/');
        }
    }
}
