/*
 * Connects a series to the player. play turns an episode list into the shared Repo playlist and
 * opens PlayerActivity at a chosen position. last maps the last-watched episode URL stored in
 * Prefs back to a season index and an episode index within Details.
 */
package com.dalvilia.iptv;

import kotlin.Pair;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns a series' episodes into a player playlist and finds the season and
 * episode position of the last-watched episode.
 */
public final class SeriesPlay {
    public static final SeriesPlay INSTANCE = new SeriesPlay();

    /**
     * Season position follows the key iteration order of d.getSeasons(), and episode position
     * follows list order. For example, a match on the third episode of the second key gives (1,
     * 2). The first match wins.
     */
    public static Pair<Integer, Integer> last(Context c, Series s, Details d) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(d, "d");
        String s1 = Prefs.INSTANCE.lastEp(c, s.getId());
        // When the isBlank check rejects the stored value, the search is skipped and null is
        // returned.
        if (StringsKt.isBlank(s1)) {
            return null;
        }
        Iterable keys = d.getSeasons().keySet();
        Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
        int i = 0;
        for (Object obj : keys) {
            int i2 = i + 1;
            // i only goes negative after int overflow; that case is handed to CollectionsKt.throwIndexOverflow and then a
            // throw.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String s2 = (String) obj;
            Object obj2 = d.getSeasons().get(s2);
            // Each key from keySet is expected to map to a list; Intrinsics.checkNotNull is applied to the lookup
            // before iterating.
            Intrinsics.checkNotNull(obj2);
            Iterator iterator = ((List) obj2).iterator();
            int i3 = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    // -1 marks a season with no episode whose URL equals the stored one, so the
                    // loop moves on to the next key.
                    i3 = -1;
                    break;
                }
                if (Intrinsics.areEqual(((Episode) iterator.next()).getUrl(), s1)) {
                    break;
                }
                i3++;
            }
            if (i3 >= 0) {
                Integer integer = i;
                Integer integer1 = i3;
                return new Pair<>(integer, integer1);
            }
            i = i2;
        }
        return null;
    }

    private SeriesPlay() {
    }

    /**
     * Does nothing when i is outside 0..eps.size()-1. Every episode becomes a Channel, not just
     * the chosen one; i picks the starting entry and z is passed on as the resume flag.
     */
    public static void play(Activity a, Series s, List<Episode> eps, int i, boolean z) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(eps, "eps");
        if (i >= 0 && i < eps.size()) {
            Repo repo = Repo.INSTANCE;
            ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(eps, 10));

            for (Episode episode : eps) {
                // The title is built from the series name, season and number, for example "Show •
                // S1 E3".
                Channel channel = new Channel(s.getName() + " • S" + episode.getSeason() + " E" + episode.getNum(),
                        episode.getUrl(), episode.getImage(), s.getName(), null);
                arrayList.add(channel);
            }
            // The intent carries only the index and flags, so the entries must already be in Repo
            // before startActivity.
            repo.setPlaylist(arrayList);
            a.startActivity(new Intent(a, (Class<?>) PlayerActivity.class)
                    .putExtra("vod", true)
                    .putExtra("index", i)
                    .putExtra("resume", z)
                    .putExtra("seriesId", s.getId()));
        }
    }
}
