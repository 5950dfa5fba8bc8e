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
        String lastUrl = Prefs.INSTANCE.lastEp(c, s.getId());
        // When the isBlank check rejects the stored value, the search is skipped and null is
        // returned.
        if (StringsKt.isBlank(lastUrl)) {
            return null;
        }
        int season = 0;
        for (String key : d.getSeasons().keySet()) {
            List<Episode> episodes = d.getSeasons().get(key);
            // Each key from keySet is expected to map to a list; Intrinsics.checkNotNull is applied to the lookup
            // before iterating.
            Intrinsics.checkNotNull(episodes);
            Iterator<Episode> iterator = episodes.iterator();
            int episode = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    // -1 marks a season with no episode whose URL equals the stored one, so the
                    // loop moves on to the next key.
                    episode = -1;
                    break;
                }
                if (Intrinsics.areEqual(iterator.next().getUrl(), lastUrl)) {
                    break;
                }
                episode++;
            }
            if (episode >= 0) {
                return new Pair<>(season, episode);
            }
            season++;
        }
        return null;
    }

    private SeriesPlay() {
    }

    /**
     * Does nothing when index is outside 0..eps.size()-1. Every episode becomes a Channel, not
     * just the chosen one; index picks the starting entry and resume is passed on as the flag.
     */
    public static void play(Activity a, Series s, List<Episode> eps, int index, boolean resume) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(eps, "eps");
        if (index >= 0 && index < eps.size()) {
            ArrayList<Channel> playlist = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(eps, 10));

            for (Episode episode : eps) {
                // The title is built from the series name, season and number, for example "Show •
                // S1 E3".
                playlist.add(new Channel(s.getName() + " • S" + episode.getSeason() + " E" + episode.getNum(),
                        episode.getUrl(), episode.getImage(), s.getName(), null));
            }
            // The intent carries only the index and flags, so the entries must already be in Repo
            // before startActivity.
            Repo.INSTANCE.setPlaylist(playlist);
            a.startActivity(new Intent(a, PlayerActivity.class)
                    .putExtra("vod", true)
                    .putExtra("index", index)
                    .putExtra("resume", resume)
                    .putExtra("seriesId", s.getId()));
        }
    }
}
