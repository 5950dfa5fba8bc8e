#!/usr/bin/env python3
"""Stand-in for an IPTV provider, for running and testing the app on this machine.

Serves, from data.json beside it: the Xtream-style player_api.php (account, categories, streams,
movie and series info, short EPG), get.php and /playlist/<user>/<pass>.m3u M3U playlists, playable stream files (a short WAV tone
under every /live, /movie and /series URL) and /note/<name>, the shared note of that name in data.json
(its {base} filled in with the served address; another name is not found).
Usage: python3 stubs/provider.py [port]   (port 0 picks a free one; the bound port is printed)
"""
import base64, io, json, math, os, struct, sys, time, wave, zlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))


def tone():
    """One second of a 440 Hz tone as a WAV file, the stream every media URL plays."""
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / 8000))) for i in range(8000)))
    return buf.getvalue()


MEDIA = tone()


def png(rgb, w=32, h=48):
    """A solid-colour PNG, the artwork every poster and logo URL shows."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def account(q):
    """The user's record when the username and password match, else None."""
    u = DATA["users"].get(q.get("username", ""))
    return u if u and u["password"] == q.get("password") else None


def user_info(name, u):
    exp = int(time.time()) + u["days_left"] * 86400
    return {"auth": 1, "username": name, "status": u["status"], "exp_date": str(exp),
            "max_connections": u["max_connections"], "active_cons": u["active_cons"],
            "allowed_output_formats": ["ts"]}


def in_cat(items, q):
    cat = q.get("category_id")
    return [i for i in items if cat is None or i["category_id"] == cat]


def series_episodes(s):
    eps, n = {}, 0
    for season, titles in s["seasons"].items():
        eps[season] = []
        for num, title in enumerate(titles, 1):
            n += 1
            eps[season].append({"id": str(s["series_id"] * 100 + n), "episode_num": num, "title": title,
                                "season": int(season), "container_extension": "wav", "info": {"duration": "00:42:00"}})
    return eps


def api(q, base):
    u = account(q)
    if u is None:
        return {"user_info": {"auth": 0}}
    action = q.get("action")
    if not action:
        return {"user_info": user_info(q["username"], u), "server_info": {"timestamp_now": int(time.time())}}
    if u["status"] != "Active":
        return []
    strip = lambda o, *keys: {k: v for k, v in o.items() if k not in keys}
    if action == "get_live_categories": return DATA["live_categories"]
    art = lambda kind, o, key: dict(o, **{key: "%s/img/%s/%s.png" % (base, kind, o.get("stream_id", o.get("series_id")))})
    if action == "get_live_streams": return [art("live", c, "stream_icon") for c in in_cat(DATA["live_streams"], q)]
    if action == "get_vod_categories": return DATA["vod_categories"]
    if action == "get_vod_streams":
        return [art("movie", dict(strip(v, "info"), container_extension="wav"), "stream_icon") for v in in_cat(DATA["vod_streams"], q)]
    if action == "get_series_categories": return DATA["series_categories"]
    if action == "get_series": return [art("series", strip(s, "info", "seasons"), "cover") for s in in_cat(DATA["series"], q)]
    if action == "get_vod_info":
        v = next((v for v in DATA["vod_streams"] if str(v["stream_id"]) == q.get("vod_id")), None)
        return {"info": v["info"], "movie_data": strip(v, "info")} if v else {"info": [], "movie_data": []}
    if action == "get_series_info":
        s = next((s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id")), None)
        return {"info": dict(s["info"], plot=s["plot"], name=s["name"]), "episodes": series_episodes(s)} if s else {"info": [], "episodes": []}
    if action == "get_short_epg":
        start = int(time.time()) // 3600 * 3600
        limit = int(q.get("limit", "4"))
        return {"epg_listings": [{"title": base64.b64encode(t.encode()).decode(), "start_timestamp": str(start + i * 3600),
                                  "stop_timestamp": str(start + (i + 1) * 3600)} for i, t in enumerate(DATA["epg"][:limit])]}
    return []


def playlist(base, q):
    lines = ["#EXTM3U"]
    cats = {c["category_id"]: c["category_name"] for c in DATA["live_categories"] + DATA["vod_categories"]}
    auth = "%s/%s" % (q["username"], q["password"])
    for c in DATA["live_streams"]:
        lines += ['#EXTINF:-1 tvg-id="%s" group-title="%s",%s' % (c["stream_id"], cats[c["category_id"]], c["name"]),
                  "%s/live/%s/%s.ts" % (base, auth, c["stream_id"])]
    for v in DATA["vod_streams"]:
        lines += ['#EXTINF:-1 group-title="%s",%s' % (cats[v["category_id"]], v["name"]),
                  "%s/movie/%s/%s.wav" % (base, auth, v["stream_id"])]
    for s in DATA["series"]:
        for season, eps in series_episodes(s).items():
            for e in eps:
                lines += ['#EXTINF:-1 group-title="Series",%s S%02dE%02d' % (s["name"], int(season), e["episode_num"]),
                          "%s/series/%s/%s.wav" % (base, auth, e["id"])]
    return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            return self.send(200, json.dumps(api(q, base)), "application/json")
        if url.path == "/get.php" or (len(parts) == 3 and parts[0] == "playlist"):
            if parts[0] == "playlist":
                q = {"username": parts[1], "password": parts[2].rsplit(".", 1)[0]}
            u = account(q)
            if u is None or u["status"] != "Active":
                return self.send(401, "Unauthorized", "text/plain")
            return self.send(200, playlist(base, q), "audio/x-mpegurl")
        if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
            if account({"username": parts[1], "password": parts[2]}) is None:
                return self.send(401, "Unauthorized", "text/plain")
            return self.send(200, MEDIA, "audio/wav")
        if len(parts) == 3 and parts[0] == "img":
            return self.send(200, png({"live": (40, 90, 200), "movie": (200, 120, 30)}.get(parts[1], (60, 160, 90))), "image/png")
        if len(parts) == 2 and parts[0] == "note" and parts[1] in DATA["notes"]:
            return self.send(200, DATA["notes"][parts[1]].replace("{base}", base), "text/plain; charset=utf-8")
        self.send(404, "Not found", "text/plain")

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        sys.stderr.write("provider: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("provider listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
