/*
 * Holds one saved server connection and converts it to and from a JSONObject using the same seven
 * field names.
 */
package com.dalvilia.iptv

import org.json.JSONObject

/**
 * ملفّ سيرفر (name/mode/server/user/pass/m3u + id).
 */
data class Profile(
    val id: String,
    val name: String,
    val mode: String,      // "xtream" | "m3u"
    val server: String,
    val user: String,
    val pass: String,
    val m3u: String
) {
    /**
     * Each field is written under its property name, which is the name from() reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("mode", mode)
        .put("server", server).put("user", user).put("pass", pass).put("m3u", m3u)

    companion object {
        // optString turns missing fields into empty strings, except mode, which defaults to
        // "xtream" as Prefs.mode does.
        fun from(o: JSONObject) = Profile(
            id = o.optString("id"), name = o.optString("name"),
            mode = o.optString("mode", "xtream"), server = o.optString("server"),
            user = o.optString("user"), pass = o.optString("pass"), m3u = o.optString("m3u")
        )
    }
}
