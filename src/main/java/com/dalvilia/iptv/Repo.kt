/*
 * Repo loads live channels, movies and series either from an Xtream-style player_api endpoint or
 * from a parsed M3U playlist, depending on the stored mode, and caches each built Section in
 * volatile fields. Every load method first calls sync, which wipes the caches when the stored
 * Prefs key changes. It then returns the cached section or builds one through makeSection. Xtream
 * loads go through cats, which runs ensureAuth once per key, then through api and arr. Details,
 * EPG and account calls fetch on demand and never write the section caches.
 */
package com.dalvilia.iptv

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

object Repo {

    /**
     * Cached sections; null means not loaded yet for the current key, and clear resets them to
     * null.
     */
    @Volatile var live: Section<Channel>? = null
    /**
     * Written together with live in loadLive from the flattened channel list; clear resets it to
     * an empty map.
     */
    @Volatile var liveBrands: LinkedHashMap<String, List<Channel>> = linkedMapOf()
    @Volatile var playlist: List<Channel> = emptyList()
    @Volatile var movies: Section<Vod>? = null
    @Volatile var series: Section<Series>? = null

    @Volatile var currentVod: Vod? = null
    @Volatile var currentSeries: Series? = null
    @Volatile var currentDetails: Details? = null

    /**
     * The parsed playlist is shared by the three M3U loaders, so one download serves all of them
     * until clear runs.
     */
    @Volatile private var m3uEntries: List<M3uParser.Entry>? = null
    /**
     * Set only after ensureAuth passes every check, so a failed login is retried on the next
     * Xtream load.
     */
    @Volatile private var authChecked = false
    /**
     * Last key seen by sync; comparing against it is how a change of account or source is
     * detected.
     */
    @Volatile private var key: String? = null

    fun base(server: String): String = Xtream.cleanBase(server)

    @Synchronized
    fun sync(c: Context) {
        // When the key differs, the caches are cleared before the new key is stored, so data built
        // for the previous key is never returned. Both steps run under the object lock.
        val k = Prefs.key(c)
        if (k != key) { clear(); key = k }
    }

    @Synchronized
    fun clear() {
        // This does not touch key, playlist or the current* fields; sync stores the new key itself
        // after calling this.
        live = null; liveBrands = linkedMapOf(); movies = null; series = null
        m3uEntries = null; authChecked = false
    }

    // ===== مرفقات مساعدة =====

    private fun xtream(c: Context) = Prefs.mode(c) == "xtream"

    /** قيمة نصية مقصوصة، أو null إذا كانت فارغة أو "null". */
    private fun str(o: JSONObject, key: String): String? =
        o.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Accepts a comma as the decimal mark and keeps only values in (0, 10], formatted to one
     * decimal with US digits. For example, "8,56" becomes "8.6", while "0", "12" or "n/a" become
     * "".
     */
    private fun rating(s: String?): String {
        val v = s?.trim().orEmpty().replace(',', '.').toDoubleOrNull() ?: return ""
        return if (v <= 0 || v > 10) "" else String.format(Locale.US, "%.1f", v)
    }

    /**
     * Credentials are encoded before being placed in stream URL path segments, so reserved
     * characters keep the path shape intact.
     */
    private fun seg(s: String): String = Uri.encode(s)

    /** يحوّل "س:د" إلى نص مختصر، ويعيد النص كما هو إذا لم يطابق. */
    private fun dur(s: String): String {
        // For example, "01:45:00" gives hours 1 and minutes 45, and "00:50:00" gives only minutes.
        // A value with no colon, like "90 min", is returned unchanged, and non-numeric minutes
        // count as 0.
        val parts = s.split(":")
        if (parts.size < 2) return s
        val h = parts[0].toIntOrNull() ?: return s
        val m = parts[1].toIntOrNull() ?: 0
        return if (h > 0) "${h}س ${m}د" else "${m}د"
    }

    /**
     * An empty action yields the bare account request used by ensureAuth and account. extra must
     * start with "&" to join the query. The BOM is stripped so arr and JSONObject see '[' or '{'
     * first.
     */
    private fun api(c: Context, action: String, extra: String = ""): String {
        val server = base(Prefs.server(c))
        val auth = "username=${Net.enc(Prefs.user(c))}&password=${Net.enc(Prefs.pass(c))}"
        val act = if (action.isEmpty()) "" else "&action=$action"
        return Net.get("$server/player_api.php?$auth$act$extra")
            .trim().removePrefix("\uFEFF") // إزالة BOM إن وُجد
    }

    /**
     * Normalises the three response shapes. An array is parsed directly. An object keyed by id
     * becomes an array of its object values in key order, with non-object values skipped. Any
     * other text, such as an empty body or an error page, becomes an empty array, so callers see
     * no items. Malformed JSON that does start with a bracket still throws from the org.json
     * constructors.
     */
    private fun arr(s: String): JSONArray {
        val t = s.trim()
        return when {
            t.startsWith("[") -> JSONArray(t)
            // كائن مفهرس يُحوَّل إلى مصفوفة من قيمه
            t.startsWith("{") -> JSONObject(t).let { obj ->
                JSONArray().also { out ->
                    val it = obj.keys()
                    while (it.hasNext()) obj.optJSONObject(it.next())?.let(out::put)
                }
            }
            else -> JSONArray()
        }
    }

    /**
     * Treats the text as Base64 and decodes it as UTF-8. If decoding throws or produces
     * replacement characters, the original string is returned, so plain titles pass through
     * unchanged.
     */
    private fun decode(s: String): String = try {
        val d = String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), Charsets.UTF_8)
        if (d.any { it == '\uFFFD' }) s else d
    } catch (e: Exception) { s }

    /** يجلب خريطة تصنيف Xtream: معرّفات مرتبة + الاسم لكل معرّف. */
    private fun cats(c: Context, action: String): Pair<List<String>, Map<String, String>> {
        // Authenticating first means bad credentials or an expired account surface as a readable
        // IOException before any list request. order keeps the server's category order, and a
        // blank name falls back to a label built from the id.
        ensureAuth(c)
        val order = ArrayList<String>()
        val names = HashMap<String, String>()
        val arr = arr(api(c, action))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id")
            order.add(id)
            names[id] = o.optString("category_name").trim().ifEmpty { "قسم $id" }
        }
        return order to names
    }

    /** ينشئ القسم بترتيب الأصناف مع حذف الأقسام الفارغة. */
    private fun <T> makeSection(
        catOrder: List<String>, items: List<T>, groupOf: (T) -> String,
    ): Section<T> {
        // The map is pre-seeded with catOrder so groups follow category order. Groups not in
        // catOrder are appended in first-seen order, and empty groups are dropped. For example,
        // catOrder [A, B, C] with items in groups C, X, A gives groups [A, C, X]; B is dropped,
        // and items are flattened in that group order.
        val map = LinkedHashMap<String, MutableList<T>>()
        for (id in catOrder) map[id] = mutableListOf()
        for (it in items) map.getOrPut(groupOf(it)) { mutableListOf() }.add(it)
        val clean = LinkedHashMap<String, List<T>>()
        for ((k, v) in map) if (v.isNotEmpty()) clean[k] = v
        return Section(
            clean.keys.toList(),
            clean.values.flatten(),
            clean,
        )
    }

    /** يجلب قائمة M3U مرة واحدة ويخزنها. */
    private fun m3u(c: Context): List<M3uParser.Entry> {
        // Only UnknownHostException and HTTP errors are turned into user-facing messages; other
        // exceptions propagate. An empty result throws before caching, so the next call downloads
        // again.
        m3uEntries?.let { return it }
        val list = try {
            Net.fetch(Prefs.m3u(c)) { M3uParser.parse(it) }
        } catch (e: UnknownHostException) {
            throw IOException("رابط القائمة غير صحيح أو لا يوجد إنترنت")
        } catch (e: Net.HttpError) {
            throw IOException("السيرفر رفض رابط القائمة (HTTP ${e.code})")
        }
        if (list.isEmpty()) throw IOException("القائمة فاضية أو الرابط غير صحيح")
        m3uEntries = list
        return list
    }

    // ===== القوائم =====

    fun loadLive(c: Context): Section<Channel> {
        // The Prefs.format read below happens after cats, so a format saved by the first
        // ensureAuth already applies. URLs follow base/live/user/pass/id.format, and an unknown
        // category id falls back to a generic group label.
        sync(c); live?.let { return it }
        val sec = if (xtream(c)) {
            val (ids, names) = cats(c, "get_live_categories")
            val b = base(Prefs.server(c)); val u = seg(Prefs.user(c)); val p = seg(Prefs.pass(c))
            val fmt = Prefs.format(c)
            val arr = arr(api(c, "get_live_streams"))
            val items = ArrayList<Channel>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sid = o.optString("stream_id"); if (sid.isBlank()) continue
                val name = o.optString("name").trim().ifEmpty { "قناة $sid" }
                val group = names[o.optString("category_id")] ?: "أخرى"
                items.add(Channel(name, "$b/live/$u/$p/$sid.$fmt", str(o, "stream_icon"), group, sid))
            }
            makeSection(ids.map { names[it] ?: it }, items) { it.group }
        } else {
            // Entries that are neither movies nor series count as channels. With no category
            // order, groups appear in first-seen order. These channels get no streamId, so epg
            // returns nothing for them.
            val items = m3u(c).filter { !it.isMovie && !it.isSeries }
                .map { Channel(it.name, it.url, it.logo, it.group) }
            makeSection(emptyList(), items) { it.group }
        }
        // An empty result throws and leaves live unset, so the next call fetches again.
        if (sec.items.isEmpty()) throw IOException("ما فيه قنوات مباشرة في هذا الاشتراك")
        liveBrands = Brands.group(sec.items); live = sec
        return sec
    }

    fun loadMovies(c: Context): Section<Vod> {
        sync(c); movies?.let { return it }
        val sec = if (xtream(c)) {
            val (ids, names) = cats(c, "get_vod_categories")
            val b = base(Prefs.server(c)); val u = seg(Prefs.user(c)); val p = seg(Prefs.pass(c))
            val arr = arr(api(c, "get_vod_streams"))
            val items = ArrayList<Vod>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sid = o.optString("stream_id"); if (sid.isBlank()) continue
                // A missing container extension defaults to mp4; poster falls back from
                // stream_icon to cover, and an unparsable added time becomes 0.
                val ext = str(o, "container_extension") ?: "mp4"
                items.add(Vod(
                    id = sid,
                    name = o.optString("name").trim(),
                    poster = str(o, "stream_icon") ?: str(o, "cover"),
                    rating = rating(o.optString("rating")),
                    group = names[o.optString("category_id")] ?: "أخرى",
                    url = "$b/movie/$u/$p/$sid.$ext",
                    added = o.optString("added").toLongOrNull() ?: 0L,
                ))
            }
            makeSection(ids.map { names[it] ?: it }, items) { it.group }
        } else {
            // M3U movies use their URL as both id and stream URL and have no rating.
            val items = m3u(c).filter { it.isMovie }
                .map { Vod(it.url, it.name, it.logo, "", it.group, it.url) }
            makeSection(emptyList(), items) { it.group }
        }
        if (sec.items.isEmpty()) throw IOException("ما فيه أفلام في هذا الاشتراك")
        movies = sec
        return sec
    }

    fun loadSeries(c: Context): Section<Series> {
        sync(c); series?.let { return it }
        val items = ArrayList<Series>()
        var ids: List<String> = emptyList()
        if (xtream(c)) {
            // Category ids are mapped to names here because items are grouped by name, and ids
            // feeds makeSection at the end.
            val cat = cats(c, "get_series_categories"); ids = cat.first.map { cat.second[it] ?: it }; val names = cat.second
            val arr = arr(api(c, "get_series"))
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sid = o.optString("series_id"); if (sid.isBlank()) continue
                items.add(Series(
                    id = sid,
                    name = o.optString("name").trim(),
                    cover = str(o, "cover"),
                    rating = rating(o.optString("rating")),
                    group = names[o.optString("category_id")] ?: "أخرى",
                    plot = str(o, "plot").orEmpty(),
                    episodes = null,
                    added = o.optString("last_modified").toLongOrNull() ?: 0L,
                ))
            }
        } else {
            // M3U series are rebuilt from episode entries. The key joins group and show name with
            // a NUL character, so the same show name in two groups stays separate. For example,
            // "Show S02E05" gives name "Show", season "2" and num 5. A name that does not match
            // becomes its own series, with season "1" and num set to its position among series
            // entries plus one.
            val byName = LinkedHashMap<String, MutableList<Episode>>()
            val ref = HashMap<String, M3uParser.Entry>()
            m3u(c).filter { it.isSeries }.forEachIndexed { idx, e ->
                val m = EPISODE_RE.find(e.name)
                val name = m?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() } ?: e.name
                // Converting through Int normalises "02" to "2", so seasons from differently
                // padded names merge.
                val snum = m?.groupValues?.get(2)?.toIntOrNull()?.toString() ?: "1"
                val num = m?.groupValues?.get(3)?.toIntOrNull() ?: (idx + 1)
                val key = e.group + "\u0000" + name
                byName.getOrPut(key) { mutableListOf() }.add(
                    Episode(e.url, e.name, snum, num, e.url, e.logo, ""))
                // The first entry of each show supplies the series logo and group.
                ref.putIfAbsent(key, e)
            }
            for ((key, eps) in byName) {
                // Every key in byName was also put in ref during the same pass, so this lookup
                // finds an entry.
                val ref0 = ref[key]!!
                val gname = key.substringAfter('\u0000')
                // Episodes are sorted by numeric season, with non-numeric seasons as 0, then by
                // episode number.
                val sorted = eps.sortedWith(compareBy({ it.season.toIntOrNull() ?: 0 }, { it.num }))
                // Series id is the composite key, and the non-null episode list lets seriesDetails
                // skip the server request.
                items.add(Series(key, gname, ref0.logo, "", ref0.group, "", sorted))
            }
        }
        val sec = makeSection(ids, items) { it.group }
        if (sec.items.isEmpty()) throw IOException("ما فيه مسلسلات في هذا الاشتراك")
        series = sec
        return sec
    }

    // ===== التفاصيل =====

    fun movieDetails(c: Context, v: Vod): Details {
        // Outside Xtream mode, details come only from the Vod fields, with the poster reused as
        // cover.
        if (!xtream(c)) return Details("", v.group, v.rating, v.poster, v.poster)
        // Any network or parse failure yields an empty object, so every field below falls back to
        // the Vod values. ensureAuth is not called on this path.
        val root = try { JSONObject(api(c, "get_vod_info", "&vod_id=${v.id}")) } catch (e: Exception) { JSONObject() }
        val info = root.optJSONObject("info") ?: JSONObject()
        // Only the first four characters are kept, so "2019-05-03" gives "2019". A blank meta line
        // falls back to the group name.
        val year = (str(info, "releasedate") ?: str(info, "release_date") ?: "").take(4)
        val meta = listOfNotNull(year.takeIf { it.isNotBlank() }, str(info, "duration")?.let { dur(it) }, str(info, "genre"))
            .joinToString("  •  ")
        return Details(
            plot = str(info, "plot") ?: str(info, "description").orEmpty(),
            meta = meta.ifBlank { v.group },
            rating = rating(info.optString("rating")).ifBlank { v.rating },
            backdrop = backdrop(info),
            poster = str(info, "movie_image") ?: v.poster,
            year = year,
            genre = str(info, "genre").orEmpty(),
            cast = str(info, "cast") ?: str(info, "actors").orEmpty(),
            director = str(info, "director").orEmpty(),
            trailer = trailerId(str(info, "youtube_trailer")),
            duration = str(info, "duration")?.let { dur(it) }.orEmpty(),
        )
    }

    fun seriesDetails(c: Context, s: Series): Details {
        // Series built from M3U already carry episodes, so they are grouped by season without any
        // request.
        if (!xtream(c) || s.episodes != null) {
            val eps = s.episodes ?: emptyList()
            return Details(s.plot, s.group, s.rating, s.cover, s.cover,
                seasons = LinkedHashMap(eps.groupBy { it.season }))
        }
        val server = base(Prefs.server(c)); val u = seg(Prefs.user(c)); val p = seg(Prefs.pass(c))
        // Unlike movieDetails, request and parse failures here propagate to the caller.
        val root = JSONObject(api(c, "get_series_info", "&series_id=${s.id}"))
        val info = root.optJSONObject("info") ?: JSONObject()
        val bySeason = LinkedHashMap<String, MutableList<JSONObject>>()
        val episodes = root.opt("episodes")
        // Three episode layouts are accepted. The first is an object keyed by season. The second
        // is an array of arrays, whose outer index plus one is the fallback season. The third is
        // an array of objects, whose season field defaults to "1". Any other shape leaves bySeason
        // empty.
        when (episodes) {
            is JSONObject -> {
                val keys = episodes.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val a = episodes.optJSONArray(k) ?: continue
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                        bySeason.getOrPut(k) { mutableListOf() }.add(it)
                    }
                }
            }
            is JSONArray -> for (i in 0 until episodes.length()) {
                when (val e = episodes.opt(i)) {
                    is JSONArray -> for (j in 0 until e.length()) e.optJSONObject(j)?.let {
                        bySeason.getOrPut(it.optString("season", (i + 1).toString())) { mutableListOf() }.add(it)
                    }
                    is JSONObject -> bySeason.getOrPut(e.optString("season", "1")) { mutableListOf() }.add(e)
                }
            }
        }
        // Seasons are sorted numerically, with non-numeric keys as 0. Within a season, the
        // fallback title and number use the position before filtering. Episodes without an id are
        // dropped, as are seasons left empty, and episode order follows num.
        val sorted = bySeason.keys.sortedBy { it.toIntOrNull() ?: 0 }
            .associateWith { k ->
                bySeason[k]!!.mapIndexed { idx, o ->
                    val id = o.optString("id")
                    val ext = str(o, "container_extension") ?: "mp4"
                    val einfo = o.optJSONObject("info") ?: JSONObject()
                    Episode(
                        id = id,
                        title = str(o, "title") ?: "الحلقة ${idx + 1}",
                        season = k,
                        num = o.optString("episode_num").toIntOrNull() ?: (idx + 1),
                        url = "$server/series/$u/$p/$id.$ext",
                        image = str(einfo, "movie_image") ?: s.cover,
                        duration = str(einfo, "duration")?.let { dur(it) }.orEmpty(),
                    )
                }.filter { it.id.isNotBlank() }.sortedBy { it.num }
            }
            .filterValues { it.isNotEmpty() }
        // The release date is read from releaseDate, then release_date; the season count comes
        // from the filtered map.
        val year = (str(info, "releaseDate") ?: str(info, "release_date") ?: "").take(4)
        val meta = listOfNotNull(
            year.takeIf { it.isNotBlank() },
            if (sorted.isNotEmpty()) "${sorted.size} مواسم" else null,
            str(info, "genre"),
        ).joinToString("  •  ")
        return Details(
            plot = str(info, "plot") ?: s.plot,
            meta = meta,
            rating = rating(info.optString("rating")).ifBlank { s.rating },
            backdrop = backdrop(info) ?: str(info, "cover") ?: s.cover,
            poster = str(info, "cover") ?: s.cover,
            seasons = LinkedHashMap(sorted),
            year = year,
            genre = str(info, "genre").orEmpty(),
            cast = str(info, "cast") ?: str(info, "actors").orEmpty(),
            director = str(info, "director").orEmpty(),
            trailer = trailerId(str(info, "youtube_trailer")),
        )
    }

    /** خلفية العمل من backdrop_path (مصفوفة روابط أو نص). */
    private fun backdrop(o: JSONObject): String? {
        // Takes the first array element or a plain string; anything else, including a blank first
        // element, gives null.
        val v = o.opt("backdrop_path")
        if (v is JSONArray && v.length() > 0) return v.optString(0).takeIf { it.isNotBlank() }
        if (v is String && v.isNotBlank()) return v
        return null
    }

    /** يستخرج معرّف يوتيوب من رابط كامل أو مختصر أو embed أو من معرّف مباشر. */
    fun trailerId(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        YT_URL.find(s)?.groupValues?.get(1)?.let { return it }
        return s.takeIf { YT_ID.matches(it) }.orEmpty()
    }

    private val YT_URL = Regex("(?:v=|youtu\\.be/|embed/)([A-Za-z0-9_-]{6,})")
    private val YT_ID = Regex("[A-Za-z0-9_-]{6,20}")

    /** برنامج القناة من السيرفر (Xtream فقط، بدون تخزين). */
    fun epg(c: Context, ch: Channel, limit: Int = 4): List<EpgItem> {
        // Only Xtream channels carry a streamId. Any failure returns an empty list instead of
        // throwing. Timestamps are in seconds, so they are multiplied by 1000 before formatting.
        // An item is marked as now playing when its start is positive and not after now, and now
        // is before its stop time. Titles pass through decode, and blank titles are removed.
        val sid = ch.streamId ?: return emptyList()
        if (!xtream(c)) return emptyList()
        return try {
            val arr = JSONObject(api(c, "get_short_epg", "&stream_id=$sid&limit=$limit"))
                .optJSONArray("epg_listings") ?: return emptyList()
            val fmt = java.text.SimpleDateFormat("h:mm a", Locale("ar"))
            val now = System.currentTimeMillis() / 1000
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val s = o.optString("start_timestamp").toLongOrNull() ?: 0L
                val e = o.optString("stop_timestamp").toLongOrNull() ?: 0L
                EpgItem(
                    start = if (s > 0) fmt.format(java.util.Date(s * 1000)) else "",
                    end = if (e > 0) fmt.format(java.util.Date(e * 1000)) else "",
                    title = decode(o.optString("title")).trim(),
                    now = s in 1..now && now < e,
                )
            }.filter { it.title.isNotEmpty() }
        } catch (e: Exception) { emptyList() }
    }

    /** يتحقق من الدخول مرة واحدة ويحفظ صيغة البث المسموحة. */
    private fun ensureAuth(c: Context) {
        // HTTP 401/403 map to a credentials message, and other codes to a status message. Host,
        // timeout and connection errors get their own messages, while other exceptions propagate.
        // A missing auth field defaults to 1 and counts as success, whereas a missing user_info
        // counts as wrong credentials.
        if (authChecked) return
        val raw = try { api(c, "") }
            catch (e: Net.HttpError) {
                throw IOException(
                    if (e.code == 401 || e.code == 403)
                        "السيرفر رفض الدخول. تأكد من اسم المستخدم وكلمة المرور"
                    else "السيرفر لا يستجيب (HTTP ${e.code})"
                )
            }
            catch (e: UnknownHostException) { throw IOException("رابط السيرفر غير صحيح أو لا يوجد إنترنت") }
            catch (e: SocketTimeoutException) { throw IOException("السيرفر بطيء أو لا يستجيب، حاول مرة ثانية") }
            catch (e: ConnectException) { throw IOException("تعذر الاتصال بالسيرفر. تأكد من الرابط والمنفذ (port)") }
        val info = try { JSONObject(raw).optJSONObject("user_info") } catch (e: Exception) {
            throw IOException("رابط السيرفر لا يبدو سيرفر Xtream. تأكد من الرابط")
        }
        if (info == null || info.optInt("auth", 1) == 0)
            throw IOException("اسم المستخدم أو كلمة المرور غير صحيحة")
        val status = info.optString("status")
        // Status checks ignore case, so "expired" and "EXPIRED" both stop the load.
        if (status.equals("Expired", true))
            throw IOException("الاشتراك منتهي. جدد اشتراكك من المزود")
        if (status.equals("Banned", true) || status.equals("Disabled", true))
            throw IOException("الحساب موقوف من المزود ($status)")
        // إذا لم يُسمح بـ m3u8 ضمن قائمة غير فارغة نستخدم ts
        val formats = info.optJSONArray("allowed_output_formats")
        // A missing array leaves the saved format unchanged. An empty list or one containing m3u8
        // selects m3u8, and any other list selects ts.
        if (formats != null) {
            val list = (0 until formats.length()).map { formats.optString(it) }
            Prefs.setFormat(c, if ("m3u8" in list || list.isEmpty()) "m3u8" else "ts")
        }
        authChecked = true
    }

    /** معلومات الاشتراك (الحالة وتاريخ الانتهاء). */
    fun account(c: Context): String {
        // Each call sends a fresh request that bypasses ensureAuth, so network and JSON errors
        // propagate from here.
        if (!xtream(c)) return "قائمة M3U"
        val info = JSONObject(api(c, "")).optJSONObject("user_info")
            ?: return "تعذر قراءة بيانات الاشتراك"
        if (info.optInt("auth", 1) == 0) return "بيانات الدخول غير صحيحة"
        val status = info.optString("status")
        // exp_date is in seconds and is formatted in the device time zone. A missing or zero value
        // is shown as unlimited.
        val exp = info.optString("exp_date").toLongOrNull() ?: 0L
        val date = if (exp > 0)
            java.text.SimpleDateFormat("yyyy/MM/dd", Locale.US).format(java.util.Date(exp * 1000))
        else "غير محدود"
        val st = when {
            status.equals("Active", true) -> "الاشتراك فعّال"
            status.equals("Expired", true) -> "الاشتراك منتهي"
            else -> "حالة الاشتراك: $status"
        }
        return "$st • ينتهي $date"
    }

    // ثابتات مسبقة الترجمة
    private val EPISODE_RE: Regex =
        Regex("^(.*?)[\\s._-]*[Ss](\\d{1,2})[\\s._-]*[Ee](\\d{1,3})")
}
