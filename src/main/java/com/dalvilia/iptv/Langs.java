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

import L1.t_2;

import android.content.Context;
import android.content.SharedPreferences;

import d2.f_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Langs {

    public static final Langs INSTANCE = new Langs();

    /**
     * Each pair holds a code and its Arabic display name. It is passed to L1.u_2.V together with
     * names in the static block, and because names is a LinkedHashMap it iterates in insertion
     * order.
     */
    private static final K1.d_2[] namePairs = new K1.d_2[]{new K1.d_2("AR", "العربية"), new K1.d_2("EN", "الإنجليزية"), new K1.d_2("FR", "الفرنسية"), new K1.d_2("DE", "الألمانية"), new K1.d_2("SE", "السويدية"), new K1.d_2("NL", "الهولندية"), new K1.d_2("TR", "التركية"), new K1.d_2("ES", "الإسبانية"), new K1.d_2("IT", "الإيطالية"), new K1.d_2("PT", "البرتغالية"), new K1.d_2("BR", "البرازيلية"), new K1.d_2("LAT", "اللاتينية"), new K1.d_2("IN", "الهندية"), new K1.d_2("PK", "الباكستانية"), new K1.d_2("IR", "الفارسية"), new K1.d_2("AF", "الأفغانية"), new K1.d_2("KU", "الكردية"), new K1.d_2("RU", "الروسية"), new K1.d_2("PL", "البولندية"), new K1.d_2("GR", "اليونانية"), new K1.d_2("RO", "الرومانية"), new K1.d_2("AL", "الألبانية"), new K1.d_2("EXYU", "البلقان"), new K1.d_2("NO", "النرويجية"), new K1.d_2("DK", "الدنماركية"), new K1.d_2("FI", "الفنلندية"), new K1.d_2("CN", "الصينية"), new K1.d_2("JP", "اليابانية"), new K1.d_2("KR", "الكورية"), new K1.d_2("PH", "الفلبينية"), new K1.d_2("BD", "البنغالية"), new K1.d_2("AFR", "الأفريقية"), new K1.d_2("CA", "الكندية"), new K1.d_2("AU", "الأسترالية"), new K1.d_2("AM", "الأرمنية"), new K1.d_2("HU", "المجرية"), new K1.d_2("CZ", "التشيكية"), new K1.d_2("BG", "البلغارية"), new K1.d_2("IL", "العبرية"), new K1.d_2("OTHER", "عام / بدون لغة")};

    private static final java.util.LinkedHashMap<String, String> names = new java.util.LinkedHashMap<>(L1.u_2.T(40));

    /**
     * Keys must be upper case, because detect upper-cases the title before every lookup.
     */
    private static final java.util.HashMap<String, String> alias;

    /**
     * Each pair is an Arabic needle and the code it yields. Entries are tried in list order and
     * the first hit wins.
     */
    private static final java.util.List<K1.d_2> arWords;

    private static final d2.i_2 prefixRx;

    private static final d2.i_2 wordRx;

    private Langs() {
    }

    /**
     * Maps every alias to the code str. str itself is not added unless it is repeated among the
     * aliases, as AR is; LAT, AF and AFR are not. A later put of the same alias replaces the
     * earlier code.
     */
    private static void addAliases(java.util.HashMap<String, String> hashMap, String str, String... args) {
        int length = args.length;
        for (int i = 0; i < length; i++) {
            hashMap.put(args[i], str);
        }
    }

    private final SharedPreferences prefs(Context c) {
        return Prefs.INSTANCE.raw(c);
    }

    public final boolean autoHide(Context c) {
        W1.h.e(c, "c");
        return prefs(c).getBoolean("autoHideLang", false);
    }

    public final java.util.LinkedHashMap<String, String> getNames() {
        return names;
    }

    /**
     * Returns a fresh HashSet copy, so callers can change it without touching the set instance
     * held by SharedPreferences. Changes are saved only through setHiddenCats.
     */
    public final Set<String> hiddenCats(Context c) {
        W1.h.e(c, "c");
        Set empty = t_2.d;
        Set stored = prefs(c).getStringSet("hidCat", empty);
        return new HashSet<>(stored != null ? stored : empty);
    }

    /**
     * Counts the categories of s that isHidden would drop, reading both hidden sets once up front.
     * A section with no categories gives 0.
     */
    public final int hiddenCount(Context c, Section<?> s) {
        W1.h.e(c, "c");
        W1.h.e(s, "s");
        Set<String> langs = hiddenLangs(c);
        Set<String> cats = hiddenCats(c);
        List<String> cats2 = s.getCats();
        boolean isEmpty = (cats2 instanceof Collection) && cats2.isEmpty();
        int i = 0;
        if (!isEmpty) {
            for (String it : cats2) {
                // count overflow
                if (INSTANCE.isHidden(it, langs, cats) && ++i < 0) {
                    L1.i_2.O();
                    throw null;
                }
            }
            return i;
        }
        return 0;
    }

    public final Set<String> hiddenLangs(Context c) {
        W1.h.e(c, "c");
        Set empty = t_2.d;
        Set stored = prefs(c).getStringSet("hidLang", empty);
        return new HashSet<>(stored != null ? stored : empty);
    }

    /**
     * A title is hidden when it is listed by name or when its detected language is hidden. For
     * example, with langs {TR}, "TURKISH MOVIES" is hidden even though cats is empty.
     */
    public final boolean isHidden(String cat, Set<String> langs, Set<String> cats) {
        W1.h.e(cat, "cat");
        W1.h.e(langs, "langs");
        W1.h.e(cats, "cats");
        return cats.contains(cat) || langs.contains(detect(cat));
    }

    /**
     * Unknown codes come back unchanged, so "XX" yields "XX" instead of null.
     */
    public final String name(String code) {
        W1.h.e(code, "code");
        String result = names.get(code);
        return result != null ? result : code;
    }

    /**
     * Keeps the union of all codes ever seen under knownLang.
     */
    public final void noteLanguages(Context c, Set<String> codes) {
        W1.h.e(c, "c");
        W1.h.e(codes, "codes");
        Set empty = t_2.d;
        Set stored = prefs(c).getStringSet("knownLang", empty);
        java.util.HashSet hashSet = new java.util.HashSet(stored != null ? stored : empty);
        // The auto-hide branch is skipped while knownLang is still empty, so the first call only
        // records languages. Later calls pass the codes, the known set and the codes AR, EN and
        // OTHER through L1.v_2.b0, and a non-empty result is merged into hidLang through
        // L1.v_2.c0.
        if (autoHide(c) && !hashSet.isEmpty()) {
            Collection fresh = L1.v_2.b0(L1.v_2.b0(codes, hashSet), L1.v_2.d0("AR", "EN", "OTHER"));
            if (!fresh.isEmpty()) {
                setHiddenLangs(c, L1.v_2.c0(hiddenLangs(c), fresh));
            }
        }
        // Writes only when codes holds something not yet known, which avoids an edit on every call
        // with familiar codes.
        if (!hashSet.containsAll(codes)) {
            prefs(c).edit().putStringSet("knownLang", new HashSet(L1.v_2.c0(hashSet, codes))).apply();
        }
    }

    public final void setAutoHide(Context c, boolean on) {
        W1.h.e(c, "c");
        prefs(c).edit().putBoolean("autoHideLang", on).apply();
    }

    public final void setHiddenCats(Context c, Set<String> s) {
        W1.h.e(c, "c");
        W1.h.e(s, "s");
        prefs(c).edit().putStringSet("hidCat", new HashSet(s)).apply();
    }

    public final void setHiddenLangs(Context c, Set<String> s) {
        W1.h.e(c, "c");
        W1.h.e(s, "s");
        prefs(c).edit().putStringSet("hidLang", new HashSet(s)).apply();
    }

    // Tries a leading tag, then any word of 4+ letters (or UK/USA), then Arabic keywords, then Arabic script.
    public final String detect(String cat) {
        W1.h.e(cat, "cat");
        // Locale.ROOT keeps the mapping locale-independent; under a Turkish default locale "italy"
        // would become "İTALY" and miss the ITALY alias.
        String trimmed = d2.k_2.y0(cat.toUpperCase(Locale.ROOT)).toString();
        // For "|FR| SPORT", the prefix pattern captures FR, which maps to FR. A capture without an
        // alias falls through to the word scan instead of returning.
        f_2 hit = d2.i_2.a(prefixRx, trimmed);
        if (hit != null) {
            String code = alias.get(((d2.e_2) hit.a()).get(1));
            if (code != null) {
                return code;
            }
        }
        // Scans every token of 2 to 12 upper-case letters or hyphens, from left to right, and
        // returns the first aliased one.
        c2.c_2 matches = new c2.c_2(d2.i_2.b(wordRx, trimmed));
        while (matches.hasNext()) {
            String token = ((f_2) (d2.d_2) matches.next()).a.group();
            W1.h.d(token, "group(...)");
            // Short tokens are skipped so that words such as HD, TV or IT do not pick a language.
            // UK and USA are the exceptions. In "SPORT FRANCE HD", SPORT has no alias, so FRANCE
            // gives FR.
            if (token.length() >= 4 || token.equals("UK") || token.equals("USA")) {
                String code2 = alias.get(token);
                if (code2 != null) {
                    return code2;
                }
            }
        }
        // Matches against the original title, not the upper-cased one; Arabic script has no letter
        // case.
        for (K1.d_2 word : arWords) {
            String needle = (String) word.d;
            String code3 = (String) word.m;
            if (d2.k_2.Y(cat, needle, false)) {
                return code3;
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
    public final <T> Section<T> visible(Context c, Section<T> s) {
        W1.h.e(c, "c");
        W1.h.e(s, "s");
        Iterable<String> cats = s.getCats();
        java.util.HashSet<String> langs = new java.util.HashSet<>();
        for (String it : cats) {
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
        Iterable<String> cats2 = s.getCats();
        ArrayList<String> filtered = new ArrayList<>();
        for (String cat : cats2) {
            Langs langs2 = INSTANCE;
            if (!langs2.isHidden(cat, hiddenLangs, hiddenCats)) {
                filtered.add(cat);
            }
        }
        // Keeps the filtered order. A category without an entry in getByCat stays in filtered but
        // gets no group here.
        LinkedHashMap byCat = new LinkedHashMap();
        for (String cat2 : filtered) {
            List v = (List) s.getByCat().get(cat2);
            if (v != null) {
                byCat.put(cat2, v);
            }
        }
        Collection<List> groups = byCat.values();
        W1.h.d(groups, "<get-values>(...)");
        ArrayList all = new ArrayList();
        // all is built from the groups one after another, each passed with all to L1.n_2.R, in the
        // order of the filtered categories.
        for (List it2 : groups) {
            L1.n_2.R(it2, all);
        }
        return new Section<>(filtered, all, byCat);
    }

    static {
        // Static parts run in text order, so namePairs and names are already set when this block
        // runs.
        L1.u_2.V(names, namePairs);

        java.util.HashMap<String, String> hashMap = new java.util.HashMap<>();
        addAliases(hashMap, "AR", "AR", "ARA", "ARAB", "ARABIC", "ARABIA", "SA", "KSA", "SAUDI", "AE", "UAE", "EG", "EGY", "EGYPT", "MA", "MAR", "MOROCCO", "DZ", "ALGERIA", "TN", "TUNISIA", "IQ", "IRAQ", "KW", "KUWAIT", "QA", "QATAR", "BH", "BAHRAIN", "OM", "OMAN", "JO", "JORDAN", "LB", "LEBANON", "SY", "SYRIA", "LY", "LIBYA", "SD", "SUDAN", "YE", "YEMEN", "PS", "PALESTINE", "MAG", "MAGHREB", "MENA", "GULF", "KHALIJ", "OSN", "MBC", "BEIN");
        addAliases(hashMap, "EN", "EN", "ENG", "ENGLISH", "UK", "GB", "US", "USA", "IE", "IRELAND");
        addAliases(hashMap, "FR", "FR", "FRA", "FRANCE", "FRENCH", "BE", "BELGIUM");
        addAliases(hashMap, "DE", "DE", "GER", "GERMANY", "GERMAN", "AT", "AUSTRIA", "CH", "SWISS");
        addAliases(hashMap, "SE", "SE", "SW", "SWE", "SWEDEN", "SWEDISH");
        addAliases(hashMap, "NL", "NL", "HOLLAND", "NETHERLANDS", "DUTCH");
        addAliases(hashMap, "TR", "TR", "TUR", "TURK", "TURKEY", "TURKISH", "TURKIYE");
        addAliases(hashMap, "ES", "ES", "ESP", "SPAIN", "SPANISH");
        addAliases(hashMap, "IT", "IT", "ITA", "ITALY", "ITALIAN");
        addAliases(hashMap, "PT", "PT", "POR", "PORTUGAL");
        addAliases(hashMap, "BR", "BR", "BRA", "BRAZIL", "BRASIL");
        addAliases(hashMap, "LAT", "LATINO", "LATIN", "LATAM", "MX", "MEXICO", "CO", "COLOMBIA", "CL", "CHILE", "PE", "PERU");
        addAliases(hashMap, "IN", "IN", "IND", "INDIA", "INDIAN", "HINDI", "TAMIL", "TELUGU", "PUNJABI", "MALAYALAM");
        addAliases(hashMap, "PK", "PK", "PAK", "PAKISTAN", "URDU");
        addAliases(hashMap, "IR", "IR", "IRAN", "FARSI", "PERSIAN");
        addAliases(hashMap, "AF", "AFG", "AFGHAN", "AFGHANISTAN");
        addAliases(hashMap, "KU", "KU", "KURD", "KURDISH", "KURDISTAN");
        addAliases(hashMap, "RU", "RU", "RUS", "RUSSIA", "RUSSIAN");
        addAliases(hashMap, "PL", "PL", "POL", "POLAND", "POLSKA");
        addAliases(hashMap, "GR", "GR", "GRE", "GREECE", "GREEK");
        addAliases(hashMap, "RO", "RO", "ROM", "ROMANIA");
        addAliases(hashMap, "AL", "AL", "ALB", "ALBANIA");
        addAliases(hashMap, "EXYU", "EXYU", "EX-YU", "YU", "BALKAN", "BALKANS", "RS", "SERBIA", "HR", "CROATIA", "BA", "BOSNIA", "MK", "SI");
        addAliases(hashMap, "NO", "NO", "NOR", "NORWAY");
        addAliases(hashMap, "DK", "DK", "DEN", "DENMARK");
        addAliases(hashMap, "FI", "FI", "FIN", "FINLAND");
        addAliases(hashMap, "CN", "CN", "CHINA", "CHINESE");
        addAliases(hashMap, "JP", "JP", "JAPAN");
        addAliases(hashMap, "KR", "KR", "KOREA", "KOREAN");
        addAliases(hashMap, "PH", "PH", "PHILIPPINES", "PINOY");
        addAliases(hashMap, "BD", "BD", "BANGLA", "BANGLADESH");
        addAliases(hashMap, "AFR", "AFRICA", "AFRICAN", "NG", "NIGERIA", "KE", "ZA");
        addAliases(hashMap, "CA", "CA", "CAN", "CANADA");
        addAliases(hashMap, "AU", "AU", "AUS", "AUSTRALIA", "NZ");
        addAliases(hashMap, "AM", "AM", "ARM", "ARMENIA");
        addAliases(hashMap, "HU", "HU", "HUN", "HUNGARY");
        addAliases(hashMap, "CZ", "CZ", "CZECH", "SK");
        addAliases(hashMap, "BG", "BG", "BUL", "BULGARIA");
        addAliases(hashMap, "IL", "IL", "ISRAEL", "HEBREW");
        alias = hashMap;
        // Related spellings, such as with and without hamza, each get their own entry because
        // matching is literal.
        arWords = L1.i_2.N(new K1.d_2("عربي", "AR"), new K1.d_2("العرب", "AR"), new K1.d_2("خليج", "AR"), new K1.d_2("مصري", "AR"), new K1.d_2("سعودي", "AR"), new K1.d_2("اجنبي", "EN"), new K1.d_2("أجنبي", "EN"), new K1.d_2("انجليزي", "EN"), new K1.d_2("إنجليزي", "EN"), new K1.d_2("تركي", "TR"), new K1.d_2("هندي", "IN"), new K1.d_2("كوري", "KR"), new K1.d_2("فرنسي", "FR"), new K1.d_2("الماني", "DE"), new K1.d_2("ألماني", "DE"), new K1.d_2("اسباني", "ES"), new K1.d_2("إسباني", "ES"), new K1.d_2("ايطالي", "IT"), new K1.d_2("إيطالي", "IT"), new K1.d_2("ايراني", "IR"), new K1.d_2("فارسي", "IR"), new K1.d_2("كردي", "KU"), new K1.d_2("باكستاني", "PK"), new K1.d_2("صيني", "CN"), new K1.d_2("ياباني", "JP"));
        // Anchored at the start: it skips leading spaces and the characters | # * [ ( , captures 2
        // to 10 letters or hyphens, and then needs a separator such as |, :, >, ], ) or a dash.
        prefixRx = new d2.i_2("^[\\s|#*\\[(]*([A-Z][A-Z\\-]{1,9})\\s*[|:▶➤>»\\]\\)\\-–]");
        // Not anchored. It finds runs of 2 to 12 upper-case letters or hyphens anywhere, so EX-YU
        // comes through as one token.
        wordRx = new d2.i_2("[A-Z][A-Z\\-]{1,11}");
    }
}
