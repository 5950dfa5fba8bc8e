package com.dalvilia.iptv;

import d2.s_2;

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

    public final Creds parseLink(String s) {
        W1.h.e(s, "s");
        String link = d2.k_2.y0(s).toString();
        if (d2.k_2.Y(link, "username=", false) && d2.k_2.Y(link, "password=", false)) {
            // java.net.URL needs a scheme, so one is prepended before parsing.
            if (!s_2.X(link, "http", true)) {
                link = "http://".concat(link);
            }
            try {
                String query = new URL(link).getQuery();
                if (query == null) {
                    return null;
                }
                Iterable parts = d2.k_2.q0(query, new char[]{'&'});
                ArrayList arrayList = new ArrayList<>();

                for (String s2 : (Iterable<String>) parts) {
                    int eq = d2.k_2.f0(s2, '=', 0, false, 6);
                    // A part is kept only when the separator found by d2.k_2.f0 sits after at
                    // least one character. Its value is URL-decoded as UTF-8.
                    K1.d_2 pair = eq <= 0 ? null : new K1.d_2(
                            s2.substring(0, eq),
                            URLDecoder.decode(s2.substring(eq + 1), "UTF-8")
                    );
                    if (pair != null) {
                        arrayList.add(pair);
                    }
                }
                Map params = L1.u_2.W(arrayList);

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

    public final String cleanBase(String input) {
        W1.h.e(input, "input");
        String str = d2.k_2.y0(input).toString();
        String empty = "";
        // Spaces are stripped through s_2.V before the empty check and the scheme check.
        String s = s_2.V(str, " ", "");
        if (s.length() == 0) {
            return s;
        }
        if (!s_2.X(s, "http://", true) && !s_2.X(s, "https://", true)) {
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
            // through d2.k_2.A0 with '/'.
            return d2.k_2.A0(s, '/');
        }
    }
}
