/*
 * Pulls IPTV login details out of free-form pasted text and returns either a server, user and
 * password set or a playlist URL. parse first offers each URL it finds to Xtream.parseLink and
 * returns at once on the first one it accepts. Otherwise it reads the text line by line as "key:
 * value" pairs, matches each key against the keyword lists, and keeps short spaceless lines as
 * loose tokens. Fields still missing are then filled from the URLs found and from those tokens,
 * and credentials win over a playlist URL when both are present.
 */
package com.dalvilia.iptv

/**
 * Extracts Xtream server/user/pass and/or a M3U URL from arbitrary text.
 */
object CredParser {

    data class Result(
        val server: String,
        val user: String,
        val pass: String,
        val m3u: String,
    ) {
        /**
         * Counts as login credentials when server and user are non-blank; an empty password is
         * still accepted.
         */
        val isXtream: Boolean get() = !server.isBlank() && !user.isBlank()
        fun summary(): String = if (isXtream) {
            // The mask is capped at ten bullets, so a longer password's true length is not shown.
            val p = if (pass.isEmpty()) "—" else "•".repeat(pass.length.coerceAtMost(10))
            "السيرفر: $server\nالمستخدم: $user\nكلمة المرور: $p"
        } else {
            "رابط M3U: ${m3u.take(60)}"
        }
    }

    private val urlRx = Regex("""(?i)\b(?:https?://)[^\s"'<>\u200f\u200e]+""")
    /**
     * The key is a lazy run of 2 to 32 letters or spaces, so the first separator ends it.
     */
    private val kvRx = Regex("""^([\p{L} _./-]{2,32}?)\s*[:：=>➜➡→\-]+\s*(.+)$""")

    private val userKeys = listOf("username","user name","user","login","uname","اسم المستخدم","المستخدم","اليوزر","يوزر","يوزرنيم","الاسم","اسم الدخول")
    private val passKeys = listOf("password","pass word","pass","pwd","passwd","كلمة المرور","كلمه المرور","كلمة السر","كلمه السر","الباسورد","باسورد","الرقم السري","الرمز السري","رمز الدخول")
    private val hostKeys = listOf("host","server","server url","url","portal","portal url","dns","domain","link","xtream","السيرفر","سيرفر","الهوست","هوست","الرابط","رابط","الدومين","الخادم","رابط السيرفر")
    private val portKeys = listOf("port","المنفذ","منفذ","بورت","البورت")
    private val m3uKeys  = listOf("m3u","playlist","m3u link","m3u url","m3u plus","قائمة","رابط القائمة","رابط m3u","ملف m3u")

    private fun cleanLine(s0: String): String {
        var s = s0.replace('\u00a0', ' ').replace("\u200f", "").replace("\u200e", "")
        s = s.replace(Regex("^[^\\p{L}\\p{N}h]+"), "")
        return s.trim()
    }

    private fun keyIs(k: String, list: List<String>): Boolean {
        // Separators collapse to single spaces, so "User_Name" becomes "user name"; a listed word
        // also matches as the key's first or last word, as in "your password".
        val kk = k.lowercase().replace(Regex("[\\s_.\\-/]+"), " ").trim()
        return list.any { kk == it || kk.startsWith("$it ") || kk.endsWith(" $it") }
    }

    private fun isM3uUrl(u: String) = u.contains(".m3u", true) || u.contains("type=m3u", true) || u.contains("output=m3u", true)

    fun parse(raw: String): Result? {
        var text = raw.replace("\r", "")
        var serverU = ""; var userU = ""; var passU = ""; var m3uU = ""; var port = ""
        val urls = urlRx.findAll(text).map { it.value.trim('.', ',', ')', ']', '*', '>', '،') }.toList()

        // single all-in-one link
        for (u in urls) {
            val pk = Xtream.parseLink(u)
            if (pk != null) return Result(pk.base, pk.user, pk.pass, "")
        }

        val loose = mutableListOf<String>()
        for (lineRaw in text.lines()) {
            val line = cleanLine(lineRaw); if (line.isEmpty()) continue
            val m = kvRx.find(line)
            if (m != null && !m.groupValues[1].contains("http", true)) {
                val k = m.groupValues[1]; val v = cleanValue(m.groupValues[2]); if (v.isEmpty()) continue
                // Branch order matters: a key like "m3u url" also ends with the host word "url",
                // so the playlist check must run first.
                when {
                    keyIs(k, m3uKeys) -> if (m3uU.isEmpty()) { val mu = urlRx.find(v); m3uU = if (mu != null) mu.value else v }
                    // Only the first word of a value is kept, and only the first matching line for
                    // each field counts.
                    keyIs(k, userKeys) -> if (userU.isEmpty()) userU = v.split(' ')[0]
                    keyIs(k, passKeys) -> if (passU.isEmpty()) passU = v.split(' ')[0]
                    keyIs(k, portKeys) -> if (port.isEmpty()) port = v.filter { it.isDigit() }
                    keyIs(k, hostKeys) -> if (serverU.isEmpty()) { val mu = urlRx.find(v); serverU = if (mu != null) mu.value else v.split(' ')[0] }
                }
            } else if (!line.contains("http", true) && ' ' !in line && line.length in 3..40) {
                loose.add(cleanValue(line))
            }
        }
        if (m3uU.isEmpty()) m3uU = urls.firstOrNull { isM3uUrl(it) } ?: ""
        if (serverU.isEmpty()) serverU = urls.firstOrNull { !isM3uUrl(it) } ?: ""
        // When there is a server but no labelled user, the first two loose tokens are taken as
        // user and then password.
        if (serverU.isNotEmpty() && userU.isEmpty() && loose.size >= 2) { userU = loose[0]; passU = loose[1] }
        if (serverU.isNotEmpty() && userU.isNotEmpty()) {
            val base = Xtream.cleanBase(serverU)
            val finalBase = if (port.isNotEmpty() && !Regex(":\\d+$").containsMatchIn(base)) "$base:$port" else base
            return Result(finalBase, userU, passU, "")
        }
        if (m3uU.isNotEmpty()) return Result("", "", "", m3uU)
        return null
    }

    private fun cleanValue(v0: String): String {
        var v = v0.trim().trim('*','_','`','"','\'','«','»','“','”','[',']','(',')',' ')
        // drop trailing punctuation that is not part of a URL or credential
        val keep = "/:.-_@#$%&=?+!~"
        var e = v.length
        // Walks back from the end past punctuation not in keep, so "pass123," ends as "pass123".
        while (e > 0 && !v[e - 1].isLetterOrDigit() && v[e - 1] !in keep) e--
        v = v.substring(0, e).trim().trim('*','_','`')
        return v
    }
}
