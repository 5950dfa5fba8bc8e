/*
 * Maps IPTV channel names to a fixed set of broadcaster brands, and groups channel lists by brand
 * for display. clean normalises a raw name: it lowercases it, strips stacked short prefixes such
 * as "ar:" and turns decorative symbols into spaces. known tests the cleaned name first against
 * whole-word regexes built from each brand's Latin aliases, then against plain substring checks
 * for its Arabic aliases. group puts channels into buckets by known and falls back to a leading
 * significant word for the rest. It returns only buckets with at least two channels, largest
 * first. isSport is a separate keyword test on a channel's group and name.
 */
package com.dalvilia.iptv;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Brands {

    public static final Brands INSTANCE = new Brands();

    // Order matters: the first brand with a matching alias wins.
    private static final List<Pair<String, List<String>>> known = CollectionsKt.listOf(
        new Pair<>("beIN", CollectionsKt.listOf("bein", "bein sport", "beinsport", "بي ان", "بي إن")),
        new Pair<>("SSC", CollectionsKt.listOf("ssc", "اس اس سي")),
        new Pair<>("MBC", CollectionsKt.listOf("mbc", "ام بي سي", "إم بي سي")),
        new Pair<>("Shahid", CollectionsKt.listOf("shahid", "شاهد")),
        new Pair<>("Rotana", CollectionsKt.listOf("rotana", "روتانا")),
        new Pair<>("OSN", CollectionsKt.listOf("osn")),
        new Pair<>("Thmanyah", CollectionsKt.listOf("thmanyah", "thamanyah", "ثمانية")),
        new Pair<>("KSA Sports", CollectionsKt.listOf("ksa sport", "ksa sports", "saudi sport", "السعودية الرياضية", "الرياضية السعودية")),
        new Pair<>("Saudi TV", CollectionsKt.listOf("saudi", "ksa", "sbc", "السعودية", "السعوديه")),
        new Pair<>("Alkass", CollectionsKt.listOf("alkass", "al kass", "الكأس", "الكاس")),
        new Pair<>("Abu Dhabi", CollectionsKt.listOf("abu dhabi", "abudhabi", "ad sport", "ad sports", "أبوظبي", "ابوظبي", "ابو ظبي", "أبو ظبي")),
        new Pair<>("Dubai", CollectionsKt.listOf("dubai", "دبي")),
        new Pair<>("Sharjah", CollectionsKt.listOf("sharjah", "الشارقة")),
        new Pair<>("Al Jazeera", CollectionsKt.listOf("jazeera", "aljazeera", "الجزيرة")),
        new Pair<>("Al Arabiya", CollectionsKt.listOf("arabiya", "alarabiya", "hadath", "al hadath", "العربية", "الحدث")),
        new Pair<>("Sky News", CollectionsKt.listOf("sky news", "سكاي نيوز")),
        new Pair<>("Sky Sports", CollectionsKt.listOf("sky sport", "sky sports")),
        new Pair<>("Al Majd", CollectionsKt.listOf("majd", "المجد")),
        new Pair<>("Iqraa", CollectionsKt.listOf("iqraa", "اقرأ", "اقرا")),
        new Pair<>("ART", CollectionsKt.listOf("art")),
        new Pair<>("Spacetoon", CollectionsKt.listOf("spacetoon", "سبيستون", "سبيس تون")),
        new Pair<>("Cartoon Network", CollectionsKt.listOf("cartoon network", "كرتون نتورك")),
        new Pair<>("Nat Geo", CollectionsKt.listOf("nat geo", "natgeo", "national geographic", "ناشونال")),
        new Pair<>("Discovery", CollectionsKt.listOf("discovery", "ديسكفري")),
        new Pair<>("DAZN", CollectionsKt.listOf("dazn")),
        new Pair<>("Fox", CollectionsKt.listOf("fox")),
        new Pair<>("ESPN", CollectionsKt.listOf("espn")),
        new Pair<>("Oman", CollectionsKt.listOf("oman", "عمان")),
        new Pair<>("Kuwait", CollectionsKt.listOf("kuwait", "الكويت")),
        new Pair<>("Qatar", CollectionsKt.listOf("qatar", "قطر")),
        new Pair<>("Bahrain", CollectionsKt.listOf("bahrain", "البحرين")),
        new Pair<>("Nile", CollectionsKt.listOf("nile", "النيل")),
        new Pair<>("CBC", CollectionsKt.listOf("cbc")),
        new Pair<>("ON", CollectionsKt.listOf("on e", "on sport", "on time", "on drama")),
        new Pair<>("LBC", CollectionsKt.listOf("lbc")),
        new Pair<>("MTV", CollectionsKt.listOf("mtv")),
        new Pair<>("Al Nahar", CollectionsKt.listOf("nahar", "النهار")),
        new Pair<>("Sama Dubai", CollectionsKt.listOf("sama dubai", "سما دبي")),
        new Pair<>("TRT", CollectionsKt.listOf("trt")),
        new Pair<>("Zee", CollectionsKt.listOf("zee")),
        new Pair<>("Netflix", CollectionsKt.listOf("netflix"))
    );

    // Latin aliases as regexes that only match whole words.
    private static final List<Pair<String, List<Regex>>> latin;
    static {
        // Keeps one entry per brand in the order of known; a brand with only Arabic aliases gets
        // an empty list, which known() skips.
        ArrayList<Pair<String, List<Regex>>> acc = new ArrayList<>();
        for (Pair<String, List<String>> e : known) {
            ArrayList<Regex> rs = new ArrayList<>();
            for (String a : e.getSecond()) {
                boolean hasArabic = false;
                for (int i = 0; i < a.length(); i++) {
                    char ch = a.charAt(i);
                    // Any character in the Arabic block U+0600–U+06FF marks the alias as Arabic,
                    // which leaves it to the substring pass instead.
                    if (ch >= 0x0600 && ch < 0x0700) { hasArabic = true; break; }
                }
                if (!hasArabic) {
                    // The left side forbids a letter or digit before the alias, but the right side
                    // forbids only a letter after it. Against cleaned text, "mbc2" and "mbc 2"
                    // therefore match mbc, while "smart" does not match art. Pattern.quote makes
                    // spaces and symbols literal, and the classes are lower case only, which
                    // relies on clean() lowercasing first.
                    rs.add(new Regex("(^|[^a-z0-9])" + Pattern.quote(a) + "([^a-z]|$)"));
                }
            }
            acc.add(new Pair<>(e.getFirst(), rs));
        }
        latin = acc;
    }

    // Arabic aliases, matched as plain substrings.
    private static final List<Pair<String, List<String>>> arabic;
    static {
        ArrayList<Pair<String, List<String>>> acc = new ArrayList<>();
        for (Pair<String, List<String>> e : known) {
            ArrayList<String> ks = new ArrayList<>();
            for (String a : e.getSecond()) {
                for (int i = 0; i < a.length(); i++) {
                    char ch = a.charAt(i);
                    // Arabic aliases are stored unchanged and later tested with a plain contains,
                    // so they also match inside longer words.
                    if (ch >= 0x0600 && ch < 0x0700) { ks.add(a); break; }
                }
            }
            acc.add(new Pair<>(e.getFirst(), ks));
        }
        arabic = acc;
    }

    /**
     * Matches one leading tag of 1–8 characters without spaces, colons or pipes, followed by a
     * colon or pipe, e.g. "ar: " or "sa|".
     */
    private static final Regex prefix = new Regex("^\\s*[^\\s:|]{1,8}\\s*[:|]\\s*");
    /**
     * Words that group() will not use as a fallback key, such as quality tags, language codes and
     * generic terms.
     */
    private static final Set<String> stop = SetsKt.setOf("sport", "sports", "tv", "hd", "fhd", "uhd", "sd", "the", "al", "el", "channel", "live", "ch",
            "قناة", "قناه", "news", "movies", "movie", "cinema", "series", "music", "kids", "drama", "4k", "8k", "vip", "raw", "plus", "max", "one", "1", "2", "3",
            "backup", "low", "new", "24/7", "ar", "en", "fr");
    /**
     * Keywords are found anywhere in the text, not as whole words; CASE_INSENSITIVE with
     * UNICODE_CASE also lets "Sport" and "SPORTS" match.
     */
    private static final Regex sportRx = new Regex(
            Pattern.compile("sport|رياض|bein|ssc|alkass|الكأس|الكاس|dazn|espn|thmanyah|ثمانية|ad sport|football|كرة|دوري|league|match",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));

    private Brands() {}

    public static String clean(String name) {
        // Ball emoji are read as the letter o.
        String s = StringsKt.replace(StringsKt.replace(name.toLowerCase(Locale.ROOT), '\u26bd', 'o', false), '\u26be', 'o', false);
        // The prefix regex is anchored at the start, so each pass strips at most one tag, and
        // three passes handle up to three stacked tags. For example, "ar| sa: mbc 1" becomes "mbc
        // 1" after two passes. Stripping runs before symbol removal because that step would
        // already have turned the pipe separator into a space.
        for (int i = 0; i < 3; i++) s = prefix.replace(s, "");
        // Brackets, pipes, hashes, asterisks, bullets, stars, quotes and underscores become
        // spaces, which the next step collapses.
        Pattern symbols = Pattern.compile("[\\[\\](){}|#*\u2022\u25cf\u2605\u2606\u272a\u2b50\ufe0f\"'_]");
        s = symbols.matcher(s).replaceAll(" ");
        Pattern spaces = Pattern.compile("\\s+");
        s = spaces.matcher(s).replaceAll(" ");
        // Example: "AR| [beIN Sports 1 HD]" ends as "bein sports 1 hd".
        return StringsKt.trim((CharSequence) s).toString();
    }

    /**
     * Keys are brand display names or upper-cased fallback words, and values keep the channels in
     * input order; a channel with neither a brand nor a usable word appears in no group.
     */
    public static LinkedHashMap<String, List<Channel>> group(List<Channel> items) {
        HashMap buckets = new HashMap();
        ArrayList fallback = new ArrayList();
        for (Channel c : items) {
            // Brand matching takes priority; only unmatched channels reach the fallback word
            // search.
            String brand = known(c.getName());
            if (brand != null) {
                Object o = buckets.get(brand);
                if (o == null) { o = new ArrayList(); buckets.put(brand, o); }
                ((List) o).add(c);
            } else {
                String tok = null;
                // Takes the first word of the cleaned name that has at least two characters, is
                // not in stop and contains a letter. For example, "xyz movies 2" gives "xyz",
                // while "4k 24/7 cinema" gives nothing and the channel is dropped.
                for (String w : StringsKt.split(clean(c.getName()), new char[]{' '}, false, 0)) {
                    if (w.length() >= 2 && !stop.contains(w)) {
                        boolean hasLetter = false;
                        for (int i = 0; i < w.length(); i++) {
                            if (Character.isLetter(w.charAt(i))) { hasLetter = true; break; }
                        }
                        if (hasLetter) { tok = w; break; }
                    }
                }
                if (tok != null) fallback.add(new Pair(tok, c));
            }
        }
        // LinkedHashMap keeps fallback words in first-seen order.
        LinkedHashMap byTok = new LinkedHashMap();
        for (Pair p : (List<Pair>) fallback) {
            String k = (String) p.getFirst();
            Object o = byTok.get(k);
            if (o == null) { o = new ArrayList(); byTok.put(k, o); }
            ((List) o).add((Channel) p.getSecond());
        }
        for (Map.Entry e : (Set<Map.Entry>) byTok.entrySet()) {
            String tok = (String) e.getKey();
            List list = (List) e.getValue();
            // A fallback word becomes a group only when five or more channels share it. The key is
            // the word upper-cased and cut to 18 characters, and if that key is already in buckets
            // the channels are appended.
            if (list.size() >= 5) {
                String key = StringsKt.take(tok.toUpperCase(Locale.ROOT), 18);
                Object o = buckets.get(key);
                if (o == null) { o = new ArrayList(); buckets.put(key, o); }
                ((List) o).addAll(list);
            }
        }
        LinkedHashMap result = new LinkedHashMap();
        ArrayList<Map.Entry> shared = new ArrayList<>();
        for (Object o : buckets.entrySet()) {
            // Single-channel buckets are dropped, whether brand or fallback.
            if (((List) ((Map.Entry) o).getValue()).size() >= 2) shared.add((Map.Entry) o);
        }
        // Largest groups first.
        List<Map.Entry> sorted = CollectionsKt.sortedWith(shared,
                (a, b) -> Integer.compare(((List) b.getValue()).size(), ((List) a.getValue()).size()));
        // The result map keeps this sorted order; sortedWith is stable, but buckets is a HashMap,
        // so the order among groups of equal size is not fixed.
        for (Map.Entry e : sorted) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * True when a sport keyword occurs in the channel's group or, failing that, in its raw,
     * uncleaned name.
     */
    public static boolean isSport(Channel c) {
        return sportRx.containsMatchIn(c.getGroup()) || sportRx.containsMatchIn(c.getName());
    }

    /**
     * Returns the display name of the first matching brand, or null. Every brand's Latin aliases
     * are tried before any Arabic alias, so a later brand with a Latin match beats an earlier one
     * that only matches in Arabic. Within each pass, list order decides: "ksa sports 1" gives KSA
     * Sports rather than Saudi TV because KSA Sports comes first.
     */
    public static String known(String name) {
        String c = clean(name);
        for (Pair<String, List<Regex>> l : latin) {
            for (Regex r : l.getSecond()) {
                if (r.containsMatchIn(c)) return l.getFirst();
            }
        }
        for (Pair<String, List<String>> l : arabic) {
            for (String k : l.getSecond()) {
                if (StringsKt.contains(c, k, false)) return l.getFirst();
            }
        }
        return null;
    }
}
