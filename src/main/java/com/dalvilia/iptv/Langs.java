/*
 * Sorts category titles into language codes and filters sections by the user's hidden languages
 * and hidden categories, which are kept in SharedPreferences under hidLang and hidCat, next to
 * knownLang and autoHideLang. detect turns a title into a code such as FR or OTHER. It tries a
 * leading tag, then alias words, then Arabic keywords, and finally Arabic script. isHidden
 * combines that code with the explicit category set. visible is the main entry: it records the
 * languages a section contains through noteLanguages, which with auto-hide on can extend the
 * hidden set, then rebuilds the section without hidden categories.
 */
package com.dalvilia.iptv;

import kotlin.Pair;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Langs {

    public static final Langs INSTANCE = new Langs();

    /**
     * Each pair holds a code and its Arabic display name. It is passed to MapsKt.putAll together with
     * names in the static block, and because names is a LinkedHashMap it iterates in insertion
     * order.
     */
    private static final Pair[] namePairs = new Pair[]{new Pair("AR", "العربية"), new Pair("EN", "الإنجليزية"), new Pair("FR", "الفرنسية"), new Pair("DE", "الألمانية"), new Pair("SE", "السويدية"), new Pair("NL", "الهولندية"), new Pair("TR", "التركية"), new Pair("ES", "الإسبانية"), new Pair("IT", "الإيطالية"), new Pair("PT", "البرتغالية"), new Pair("BR", "البرازيلية"), new Pair("LAT", "اللاتينية"), new Pair("IN", "الهندية"), new Pair("PK", "الباكستانية"), new Pair("IR", "الفارسية"), new Pair("AF", "الأفغانية"), new Pair("KU", "الكردية"), new Pair("RU", "الروسية"), new Pair("PL", "البولندية"), new Pair("GR", "اليونانية"), new Pair("RO", "الرومانية"), new Pair("AL", "الألبانية"), new Pair("EXYU", "البلقان"), new Pair("NO", "النرويجية"), new Pair("DK", "الدنماركية"), new Pair("FI", "الفنلندية"), new Pair("CN", "الصينية"), new Pair("JP", "اليابانية"), new Pair("KR", "الكورية"), new Pair("PH", "الفلبينية"), new Pair("BD", "البنغالية"), new Pair("AFR", "الأفريقية"), new Pair("CA", "الكندية"), new Pair("AU", "الأسترالية"), new Pair("AM", "الأرمنية"), new Pair("HU", "المجرية"), new Pair("CZ", "التشيكية"), new Pair("BG", "البلغارية"), new Pair("IL", "العبرية"), new Pair("OTHER", "عام / بدون لغة")};

    private static final LinkedHashMap<String, String> names = new LinkedHashMap<>(MapsKt.mapCapacity(40));

    /**
     * Keys must be upper case, because detect upper-cases the title before every lookup.
     */
    private static final HashMap<String, String> alias;

    /**
     * Each pair is an Arabic needle and the code it yields. Entries are tried in list order and
     * the first hit wins.
     */
    private static final List<Pair<String, String>> arWords;

    private static final Regex prefixRx;

    private static final Regex wordRx;

    private Langs() {
    }

    /**
     * Maps every alias to the code. The code itself is not added unless it is repeated among the
     * aliases, as AR is; LAT, AF and AFR are not. A later put of the same alias replaces the
     * earlier code.
     */
    private static void addAliases(HashMap<String, String> aliases, String code, String... words) {
        for (String word : words) {
            aliases.put(word, code);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.INSTANCE.raw(c);
    }

    public static boolean autoHide(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        return prefs(c).getBoolean("autoHideLang", false);
    }

    public static LinkedHashMap<String, String> getNames() {
        return names;
    }

    /**
     * Returns a fresh HashSet copy, so callers can change it without touching the set instance
     * held by SharedPreferences. Changes are saved only through setHiddenCats.
     */
    public static Set<String> hiddenCats(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        Set empty = java.util.Collections.emptySet();
        Set stored = prefs(c).getStringSet("hidCat", empty);
        return new HashSet<>(stored != null ? stored : empty);
    }

    /**
     * Counts the categories of s that isHidden would drop, reading both hidden sets once up front.
     * A section with no categories gives 0.
     */
    public static int hiddenCount(Context c, Section<?> s) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(s, "s");
        Set<String> langs = hiddenLangs(c);
        Set<String> cats = hiddenCats(c);
        int count = 0;
        for (String it : s.getCats()) {
            if (isHidden(it, langs, cats)) {
                count++;
            }
        }
        return count;
    }

    public static Set<String> hiddenLangs(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        Set empty = java.util.Collections.emptySet();
        Set stored = prefs(c).getStringSet("hidLang", empty);
        return new HashSet<>(stored != null ? stored : empty);
    }

    /**
     * A title is hidden when it is listed by name or when its detected language is hidden. For
     * example, with langs {TR}, "TURKISH MOVIES" is hidden even though cats is empty.
     */
    public static boolean isHidden(String cat, Set<String> langs, Set<String> cats) {
        Intrinsics.checkNotNullParameter(cat, "cat");
        Intrinsics.checkNotNullParameter(langs, "langs");
        Intrinsics.checkNotNullParameter(cats, "cats");
        return cats.contains(cat) || langs.contains(detect(cat));
    }

    /**
     * Unknown codes come back unchanged, so "XX" yields "XX" instead of null.
     */
    public static String name(String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        String result = names.get(code);
        return result != null ? result : code;
    }

    /**
     * Keeps the union of all codes ever seen under knownLang.
     */
    public static void noteLanguages(Context c, Set<String> codes) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(codes, "codes");
        Set empty = java.util.Collections.emptySet();
        Set stored = prefs(c).getStringSet("knownLang", empty);
        HashSet<String> known = new HashSet<>(stored != null ? stored : empty);
        // The auto-hide branch is skipped while knownLang is still empty, so the first call only
        // records languages. Later calls pass the codes, the known set and the codes AR, EN and
        // OTHER through SetsKt.minus, and a non-empty result is merged into hidLang through
        // SetsKt.plus.
        if (autoHide(c) && !known.isEmpty()) {
            Collection<String> fresh = SetsKt.minus(SetsKt.minus(codes, known), SetsKt.setOf("AR", "EN", "OTHER"));
            if (!fresh.isEmpty()) {
                setHiddenLangs(c, SetsKt.plus(hiddenLangs(c), fresh));
            }
        }
        // Writes only when codes holds something not yet known, which avoids an edit on every call
        // with familiar codes.
        if (!known.containsAll(codes)) {
            prefs(c).edit().putStringSet("knownLang", new HashSet<>(SetsKt.plus(known, codes))).apply();
        }
    }

    public static void setAutoHide(Context c, boolean on) {
        Intrinsics.checkNotNullParameter(c, "c");
        prefs(c).edit().putBoolean("autoHideLang", on).apply();
    }

    public static void setHiddenCats(Context c, Set<String> s) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(s, "s");
        prefs(c).edit().putStringSet("hidCat", new HashSet(s)).apply();
    }

    public static void setHiddenLangs(Context c, Set<String> s) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(s, "s");
        prefs(c).edit().putStringSet("hidLang", new HashSet(s)).apply();
    }

    // Tries a leading tag, then any word of 4+ letters (or UK/USA), then Arabic keywords, then Arabic script.
    public static String detect(String cat) {
        Intrinsics.checkNotNullParameter(cat, "cat");
        // Locale.ROOT keeps the mapping locale-independent; under a Turkish default locale "italy"
        // would become "İTALY" and miss the ITALY alias.
        String trimmed = StringsKt.trim((CharSequence) cat.toUpperCase(Locale.ROOT)).toString();
        // For "|FR| SPORT", the prefix pattern captures FR, which maps to FR. A capture without an
        // alias falls through to the word scan instead of returning.
        MatchResult hit = prefixRx.find(trimmed, 0);
        if (hit != null) {
            String code = alias.get(hit.getGroupValues().get(1));
            if (code != null) {
                return code;
            }
        }
        // Scans every token of 2 to 12 upper-case letters or hyphens, from left to right, and
        // returns the first aliased one.
        Iterator<MatchResult> matches = wordRx.findAll(trimmed, 0).iterator();
        while (matches.hasNext()) {
            String token = matches.next().getValue();
            // Short tokens are skipped so that words such as HD, TV or IT do not pick a language.
            // UK and USA are the exceptions. In "SPORT FRANCE HD", SPORT has no alias, so FRANCE
            // gives FR.
            if (token.length() >= 4 || token.equals("UK") || token.equals("USA")) {
                String code = alias.get(token);
                if (code != null) {
                    return code;
                }
            }
        }
        // Matches against the original title, not the upper-cased one; Arabic script has no letter
        // case.
        for (Pair<String, String> word : arWords) {
            if (StringsKt.contains(cat, word.getFirst(), false)) {
                return word.getSecond();
            }
        }
        // 1536 to 1791 is the Unicode Arabic block U+0600 to U+06FF. Any single such character
        // marks the title AR.
        for (int i = 0; i < cat.length(); i++) {
            char ch = cat.charAt(i);
            if (ch >= 1536 && ch < 1792) {
                return "AR";
            }
        }
        return "OTHER";
    }

    /**
     * Returns a Section holding only the visible categories, or s itself when nothing is hidden.
     */
    public static <T> Section<T> visible(Context c, Section<T> s) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(s, "s");
        HashSet<String> langs = new HashSet<>();
        for (String it : s.getCats()) {
            langs.add(detect(it));
        }
        // Runs before the hidden sets are read, so languages that auto-hide adds in this same call
        // are already filtered out.
        noteLanguages(c, langs);
        Set<String> hiddenLangs = hiddenLangs(c);
        Set<String> hiddenCats = hiddenCats(c);
        // Returns the same instance, not a copy, when both sets are empty.
        if (hiddenLangs.isEmpty() && hiddenCats.isEmpty()) {
            return s;
        }
        ArrayList<String> filtered = new ArrayList<>();
        for (String cat : s.getCats()) {
            if (!isHidden(cat, hiddenLangs, hiddenCats)) {
                filtered.add(cat);
            }
        }
        // Keeps the filtered order. A category without an entry in getByCat stays in filtered but
        // gets no group here.
        LinkedHashMap<String, List<T>> byCat = new LinkedHashMap<>();
        for (String cat : filtered) {
            List<T> items = s.getByCat().get(cat);
            if (items != null) {
                byCat.put(cat, items);
            }
        }
        ArrayList<T> all = new ArrayList<>();
        // all is built from the groups one after another, each passed to all.addAll, in the
        // order of the filtered categories.
        for (List<T> group : byCat.values()) {
            all.addAll(group);
        }
        return new Section<>(filtered, all, byCat);
    }

    static {
        // Static parts run in text order, so namePairs and names are already set when this block
        // runs.
        MapsKt.putAll(names, namePairs);

        HashMap<String, String> aliases = new HashMap<>();
        addAliases(aliases, "AR", "AR", "ARA", "ARAB", "ARABIC", "ARABIA", "SA", "KSA", "SAUDI", "AE", "UAE", "EG", "EGY", "EGYPT", "MA", "MAR", "MOROCCO", "DZ", "ALGERIA", "TN", "TUNISIA", "IQ", "IRAQ", "KW", "KUWAIT", "QA", "QATAR", "BH", "BAHRAIN", "OM", "OMAN", "JO", "JORDAN", "LB", "LEBANON", "SY", "SYRIA", "LY", "LIBYA", "SD", "SUDAN", "YE", "YEMEN", "PS", "PALESTINE", "MAG", "MAGHREB", "MENA", "GULF", "KHALIJ", "OSN", "MBC", "BEIN");
        addAliases(aliases, "EN", "EN", "ENG", "ENGLISH", "UK", "GB", "US", "USA", "IE", "IRELAND");
        addAliases(aliases, "FR", "FR", "FRA", "FRANCE", "FRENCH", "BE", "BELGIUM");
        addAliases(aliases, "DE", "DE", "GER", "GERMANY", "GERMAN", "AT", "AUSTRIA", "CH", "SWISS");
        addAliases(aliases, "SE", "SE", "SW", "SWE", "SWEDEN", "SWEDISH");
        addAliases(aliases, "NL", "NL", "HOLLAND", "NETHERLANDS", "DUTCH");
        addAliases(aliases, "TR", "TR", "TUR", "TURK", "TURKEY", "TURKISH", "TURKIYE");
        addAliases(aliases, "ES", "ES", "ESP", "SPAIN", "SPANISH");
        addAliases(aliases, "IT", "IT", "ITA", "ITALY", "ITALIAN");
        addAliases(aliases, "PT", "PT", "POR", "PORTUGAL");
        addAliases(aliases, "BR", "BR", "BRA", "BRAZIL", "BRASIL");
        addAliases(aliases, "LAT", "LATINO", "LATIN", "LATAM", "MX", "MEXICO", "CO", "COLOMBIA", "CL", "CHILE", "PE", "PERU");
        addAliases(aliases, "IN", "IN", "IND", "INDIA", "INDIAN", "HINDI", "TAMIL", "TELUGU", "PUNJABI", "MALAYALAM");
        addAliases(aliases, "PK", "PK", "PAK", "PAKISTAN", "URDU");
        addAliases(aliases, "IR", "IR", "IRAN", "FARSI", "PERSIAN");
        addAliases(aliases, "AF", "AFG", "AFGHAN", "AFGHANISTAN");
        addAliases(aliases, "KU", "KU", "KURD", "KURDISH", "KURDISTAN");
        addAliases(aliases, "RU", "RU", "RUS", "RUSSIA", "RUSSIAN");
        addAliases(aliases, "PL", "PL", "POL", "POLAND", "POLSKA");
        addAliases(aliases, "GR", "GR", "GRE", "GREECE", "GREEK");
        addAliases(aliases, "RO", "RO", "ROM", "ROMANIA");
        addAliases(aliases, "AL", "AL", "ALB", "ALBANIA");
        addAliases(aliases, "EXYU", "EXYU", "EX-YU", "YU", "BALKAN", "BALKANS", "RS", "SERBIA", "HR", "CROATIA", "BA", "BOSNIA", "MK", "SI");
        addAliases(aliases, "NO", "NO", "NOR", "NORWAY");
        addAliases(aliases, "DK", "DK", "DEN", "DENMARK");
        addAliases(aliases, "FI", "FI", "FIN", "FINLAND");
        addAliases(aliases, "CN", "CN", "CHINA", "CHINESE");
        addAliases(aliases, "JP", "JP", "JAPAN");
        addAliases(aliases, "KR", "KR", "KOREA", "KOREAN");
        addAliases(aliases, "PH", "PH", "PHILIPPINES", "PINOY");
        addAliases(aliases, "BD", "BD", "BANGLA", "BANGLADESH");
        addAliases(aliases, "AFR", "AFRICA", "AFRICAN", "NG", "NIGERIA", "KE", "ZA");
        addAliases(aliases, "CA", "CA", "CAN", "CANADA");
        addAliases(aliases, "AU", "AU", "AUS", "AUSTRALIA", "NZ");
        addAliases(aliases, "AM", "AM", "ARM", "ARMENIA");
        addAliases(aliases, "HU", "HU", "HUN", "HUNGARY");
        addAliases(aliases, "CZ", "CZ", "CZECH", "SK");
        addAliases(aliases, "BG", "BG", "BUL", "BULGARIA");
        addAliases(aliases, "IL", "IL", "ISRAEL", "HEBREW");
        alias = aliases;
        // Related spellings, such as with and without hamza, each get their own entry because
        // matching is literal.
        arWords = CollectionsKt.listOf(new Pair("عربي", "AR"), new Pair("العرب", "AR"), new Pair("خليج", "AR"), new Pair("مصري", "AR"), new Pair("سعودي", "AR"), new Pair("اجنبي", "EN"), new Pair("أجنبي", "EN"), new Pair("انجليزي", "EN"), new Pair("إنجليزي", "EN"), new Pair("تركي", "TR"), new Pair("هندي", "IN"), new Pair("كوري", "KR"), new Pair("فرنسي", "FR"), new Pair("الماني", "DE"), new Pair("ألماني", "DE"), new Pair("اسباني", "ES"), new Pair("إسباني", "ES"), new Pair("ايطالي", "IT"), new Pair("إيطالي", "IT"), new Pair("ايراني", "IR"), new Pair("فارسي", "IR"), new Pair("كردي", "KU"), new Pair("باكستاني", "PK"), new Pair("صيني", "CN"), new Pair("ياباني", "JP"));
        // Anchored at the start: it skips leading spaces and the characters | # * [ ( , captures 2
        // to 10 letters or hyphens, and then needs a separator such as |, :, >, ], ) or a dash.
        prefixRx = new Regex("^[\\s|#*\\[(]*([A-Z][A-Z\\-]{1,9})\\s*[|:▶➤>»\\]\\)\\-–]");
        // Not anchored. It finds runs of 2 to 12 upper-case letters or hyphens anywhere, so EX-YU
        // comes through as one token.
        wordRx = new Regex("[A-Z][A-Z\\-]{1,11}");
    }
}
