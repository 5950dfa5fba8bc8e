/*
 * Unit checks for the parsing and storage rules the screens depend on. They cover Xtream links,
 * the free-text credential parser, M3U entries, profile migration and switching, per-scope fonts,
 * server error messages and language detection. Every test works on the app's shared preferences
 * through ctx. The server tests go through login(), so Repo starts each account from a cleared
 * cache.
 */
package com.dalvilia.iptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** The rules the jobs rest on: login text parsing, playlists, profiles, fonts, server errors, languages. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun xtreamLinkNeedsBothCredentialsAndKeepsOnlyTheBase() {
        val c = Xtream.parseLink(" tv.example.com:8080/get.php?username=a%40b&password=p%26q&type=m3u ")!!
        assertEquals(Creds("http://tv.example.com:8080", "a@b", "p&q"), c)
        // Both the username and password parameters are required; a missing password, or pass in
        // its place, gives null.
        assertNull(Xtream.parseLink("http://tv.example.com/get.php?username=a"))
        assertNull(Xtream.parseLink("http://tv.example.com/get.php?username=a&pass=b"))
        // Spaces inside the text are removed as well as at the ends, and a trailing slash is
        // dropped. A blank input stays empty.
        assertEquals("http://tv.example.com", Xtream.cleanBase(" tv.example .com/ "))
        assertEquals("", Xtream.cleanBase("   "))
    }

    @Test fun credParserReadsLinksLabelsLooseTokensAndPlaylists() {
        assertEquals(CredParser.Result("http://h.tv:80", "u1", "p1", ""),
            CredParser.parse("Watch here: http://h.tv:80/get.php?username=u1&password=p1&type=m3u_plus"))
        assertEquals(CredParser.Result("http://srv.tv:2095", "ali", "x9", ""),
            CredParser.parse("🔹 السيرفر: srv.tv\nالمنفذ: 2095\nاسم المستخدم: ali\nكلمة المرور: x9,"))
        // Three bare lines are taken as server, user and password, in that order.
        assertEquals(CredParser.Result("http://srv.tv", "sam", "abc", ""), CredParser.parse("http://srv.tv\nsam\nabc"))
        assertEquals("http://list.tv/my.m3u", CredParser.parse("playlist: http://list.tv/my.m3u")!!.m3u)
        // Text with no link, labels or credential-like tokens gives null.
        assertNull(CredParser.parse("hello, see you tomorrow"))
    }

    @Test fun m3uEntriesTakeAttributesAndKindFromPath() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/1.png" group-title="News",Channel One
            http://s/live/u/p/1.ts
            #EXTINF:-1 tvg-name="Film" group-title="Films",
            http://s/movie/u/p/2.mp4?token=1
            #EXTINF:-1,Show S01E02
            http://s/SERIES/u/p/3.mkv
            http://s/orphan.ts
        """.trimIndent()
        // A url line without an EXTINF line before it is skipped, so the orphan url yields nothing
        // and three entries remain.
        val e = M3uParser.parse(text.reader().buffered())
        assertEquals(3, e.size)
        assertEquals(M3uParser.Entry("Channel One", "http://s/live/u/p/1.ts", "http://l/1.png", "News", false, false), e[0])
        // When no name follows the comma, tvg-name supplies it, and the movie kind comes from the
        // movie path segment.
        assertEquals("Film", e[1].name); assertTrue(e[1].isMovie)
        // The path check ignores case, so SERIES counts. A missing group-title gives an empty
        // string, while a missing logo gives null.
        assertTrue(e[2].isSeries); assertEquals("", e[2].group); assertNull(e[2].logo)
    }

    @Test fun profilesMigrateOldSetupAndActivateRemoveRename() {
        // Old-style keys with no profile yet are migrated into a single active profile p1 on the
        // first list call.
        Prefs.raw(ctx).edit().putString("mode", "xtream").putString("server", "http://a").putString("user", "u").apply()
        assertEquals(listOf("p1"), Profiles.list(ctx).map { it.id })
        assertEquals("p1", Profiles.activeId(ctx))
        Profiles.startNew(ctx)
        // After startNew, the next save creates profile p2.
        Prefs.save(ctx, "m3u", "http://b/list.m3u", "", "", "", true)
        assertEquals(listOf("p1", "p2"), Profiles.list(ctx).map { it.id })
        // A blank rename keeps the default name, and a real rename is trimmed.
        Profiles.rename(ctx, "p2", "  ")
        Profiles.rename(ctx, "p1", " Home ")
        assertEquals(listOf("Home", "الاحتياطي"), Profiles.list(ctx).map { it.name })
        Profiles.activate(ctx, "p1")
        assertEquals("http://a", Prefs.server(ctx)); assertEquals("xtream", Prefs.mode(ctx))
        // Removing the active profile activates the remaining one and loads its settings. Removing
        // the last one leaves nothing configured.
        Profiles.remove(ctx, "p1")
        assertEquals("p2", Profiles.activeId(ctx)); assertEquals("http://b/list.m3u", Prefs.m3u(ctx))
        Profiles.remove(ctx, "p2")
        assertTrue(!Prefs.isConfigured(ctx) && Profiles.list(ctx).isEmpty())
        // Counts can be stored for an id that has no profile; the first three values come back as
        // longs in the same order.
        Profiles.setCounts(ctx, "p9", 1, 2, 3)
        assertEquals(listOf(1L, 2L, 3L), Profiles.counts(ctx, "p9")!!.take(3))
    }

    @Test fun fontScopesFallBackToAllAndSettingAllClearsThem() {
        // With nothing set, every scope falls back to plex.
        assertEquals("plex", Prefs.fontFor(ctx, "live"))
        Prefs.setScopeFont(ctx, "live", "kufi")
        Prefs.setScopeFont(ctx, "home", "amiri")
        assertEquals("kufi", Prefs.fontFor(ctx, "live"))
        // Setting all clears the per-scope overrides, so every scope reads noto and scopeFont for
        // live becomes empty.
        Prefs.setScopeFont(ctx, "all", "noto")
        assertEquals(listOf("noto", "noto", "noto"), listOf("live", "home", "player").map { Prefs.fontFor(ctx, it) })
        assertEquals("", Prefs.scopeFont(ctx, "live"))
    }

    @Test fun savedLinkInServerFieldBecomesXtreamLogin() {
        // A get.php link saved in m3u mode is turned into an Xtream login, with the base, user and
        // password split out.
        Prefs.save(ctx, "m3u", "http://h.tv/get.php?username=u&password=p", "", "", "", true)
        assertEquals(listOf("xtream", "http://h.tv", "u", "p"), listOf(Prefs.mode(ctx), Prefs.server(ctx), Prefs.user(ctx), Prefs.pass(ctx)))
    }

    /**
     * Returns null when loading live succeeds, otherwise the IOException message.
     */
    private fun loadError(user: String, pass: String): String? {
        login(user, pass)
        return try { Repo.loadLive(ctx); null } catch (e: IOException) { e.message }
    }

    @Test fun serverRefusesWrongPasswordExpiredAccountAndDeadServer() {
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", loadError("demo", "wrong"))
        assertEquals("الاشتراك منتهي. جدد اشتراكك من المزود", loadError("old", "old"))
        // For the expired user, account() returns a summary string instead of throwing.
        assertTrue(Repo.account(ctx).startsWith("الاشتراك منتهي • ينتهي 20"))
        login("demo", "nope")
        assertEquals("بيانات الدخول غير صحيحة", Repo.account(ctx))
        // Points the login at a local port where nothing is serving, so loading movies fails with
        // the connection message.
        Prefs.save(ctx, "xtream", "", "http://127.0.0.1:1", "demo", "demo", false); Repo.clear()
        assertEquals("تعذر الاتصال بالسيرفر. تأكد من الرابط والمنفذ (port)",
            try { Repo.loadMovies(ctx); null } catch (e: IOException) { e.message })
        // In M3U mode with user old, the stub answers with HTTP 401, and the status code appears
        // in the message.
        login(m3u = true, user = "old")
        assertEquals("السيرفر رفض رابط القائمة (HTTP 401)", try { Repo.loadLive(ctx); null } catch (e: IOException) { e.message })
        assertNull(loadError("demo", "demo"))
        // A successful Xtream load stores ts as the stream format.
        assertEquals("ts", Prefs.format(ctx))
    }

    @Test fun languagesDetectTagsWordsAndScriptAndHideCategories() {
        // Tags such as |FR| and words such as FRANCE decide the language. The fourth name is in
        // Arabic script yet comes back as EN, so words take precedence over script. A name with
        // nothing recognised gives OTHER.
        assertEquals(listOf("FR", "FR", "AR", "EN", "OTHER"), listOf("|FR| SPORT", "SPORT FRANCE HD", "قنوات عربية", "أفلام اجنبي", "HD TV").map { Langs.detect(it) })
        val s = Section(listOf("EN| News", "DE| Kinder", "AR| Sports"), listOf("a", "b", "c"),
            mapOf("EN| News" to listOf("a"), "DE| Kinder" to listOf("b"), "AR| Sports" to listOf("c")))
        // With nothing hidden, visible returns the same Section instance rather than a filtered
        // copy.
        assertTrue(Langs.visible(ctx, s) === s)
        Langs.setHiddenLangs(ctx, setOf("DE")); Langs.setHiddenCats(ctx, setOf("AR| Sports"))
        val v = Langs.visible(ctx, s)
        assertEquals(listOf("a"), v.items)
        // Two categories are hidden here: one through its DE language and one by name.
        assertEquals(2, Langs.hiddenCount(ctx, s))
    }
}
