/*
 * Plays items from Repo.playlist in one ExoPlayer. play builds the player lazily; onStop releases
 * it, and onStart rebuilds it and resumes. play switches items on the same player after saving the
 * outgoing item's position, then records the last episode or the last and recent channels. An
 * action bar offers audio, subtitles, aspect ratio, favourite, list and image enhancement, and the
 * info overlay hides itself after five seconds. Live mode adds channel changes by D-pad and typed
 * numbers.
 */
package com.dalvilia.iptv

import android.content.DialogInterface
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen player for Repo.playlist: starts at the "index" extra; "vod" marks movies and
 * episodes, which save their position and resume from it when "resume" is set; live channels
 * switch with D-pad up/down or typed numbers and go to the recent list.
 */
class PlayerActivity : BaseActivity() {
    /**
     * Selects the "player" font scope in BaseActivity.
     */
    override val screen = "player"

    private lateinit var view: PlayerView
    private lateinit var info: View
    private lateinit var actionBar: View
    private lateinit var numInput: TextView
    private var player: ExoPlayer? = null
    private var list: List<Channel> = emptyList()
    private var index = 0
    private var vod = false
    private var seriesId: String? = null
    /**
     * Reset by every play so the saved audio track of the new item is restored once.
     */
    private var audioApplied = false
    private val handler = Handler(Looper.getMainLooper())
    private val hideInfo = Runnable { info.visibility = View.GONE }
    private val jump = Runnable { jumpToNumber() }

    /**
     * Null when index is outside list; every caller checks for this.
     */
    private val current get() = list.getOrNull(index)

    /** Image enhancement, drawn on the video's texture: saturation ×1.3, then contrast ×1.2 about mid-grey. */
    private val enhancePaint = Paint().apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
            setSaturation(1.3f)
            // The offset -25.6 is 128 × (1 − 1.2), so each channel becomes 1.2·x − 25.6. Mid-grey
            // 128 stays at 128, and 234 rises to about 255.
            postConcat(ColorMatrix(floatArrayOf(1.2f, 0f, 0f, 0f, -25.6f, 0f, 1.2f, 0f, 0f, -25.6f, 0f, 0f, 1.2f, 0f, -25.6f, 0f, 0f, 0f, 1f, 0f)))
        })
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_player)
        view = findViewById(R.id.player)
        info = findViewById(R.id.info)
        actionBar = findViewById(R.id.actionBar)
        numInput = findViewById(R.id.numInput)
        list = Repo.playlist
        index = intent.getIntExtra("index", 0)
        vod = intent.getBooleanExtra("vod", false)
        seriesId = intent.getStringExtra("seriesId")
        // The built-in controller appears only for VOD; live playback relies on the action bar and
        // key handling.
        view.useController = vod
        view.setOnClickListener(IndexedClickListener(2, this))
        val actions = listOf<Pair<Int, () -> Unit>>(
            R.id.aAudio to { audioDialog() }, R.id.aSubs to { subsDialog() }, R.id.aRatio to { nextRatio() },
            R.id.aFav to { toggleFav() }, R.id.aList to { listDialog() }, R.id.aEnhance to { toggleEnhance() })
        for ((id, f) in actions) findViewById<View>(id).apply { focusScale(1.08f); setOnClickListener(ArgClickListener(f, 5, this@PlayerActivity)) }
        findViewById<TextView>(R.id.infoHint).text = if (vod) "OK للخيارات" else "▲▼ تبديل القناة • OK للخيارات"
        applyRatio()
        // Builds the player here, so the onStart that follows finds it and does not play a second
        // time.
        play(index, intent.getBooleanExtra("resume", false))
    }

    private fun play(i: Int, resume: Boolean) {
        // An index outside the list leaves everything unchanged.
        val ch = list.getOrNull(i) ?: return
        // Runs before index changes so the position is stored under the outgoing item's URL.
        savePosition()
        index = i
        audioApplied = false
        // A player is built only when none exists, with the tunnel preference and !vod as
        // arguments. The listeners attached here stay on this player for every later item.
        val p = player ?: PlayerKit.build(this, Prefs.tunnel(this), !vod).also { pl ->
            player = pl
            view.player = pl
            (view.videoSurfaceView as? TextureView)?.setLayerPaint(if (Prefs.enhance(this)) enhancePaint else null)
            pl.addListener(object : Player.Listener {
                override fun onPlayerError(e: PlaybackException) {
                    // Falling behind the live window is handled by jumping to the default position
                    // and preparing again. Other errors are shown in the quality line.
                    if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        pl.seekToDefaultPosition(); pl.prepare()
                    } else findViewById<TextView>(R.id.infoQuality).text = "تعذر التشغيل: " + errorText(e)
                }
                override fun onVideoSizeChanged(s: VideoSize) {
                    val f = pl.videoFormat
                    findViewById<TextView>(R.id.infoQuality).text = PlayerKit.quality(f)
                    val afr = Prefs.afr(this@PlayerActivity)
                    // Frame-rate matching follows the afr preference: "all" matches every stream,
                    // "vod" matches only movies and episodes, and any other value matches none.
                    if (f != null && (afr == "all" || (afr == "vod" && vod))) PlayerKit.matchFrameRate(this@PlayerActivity, f.frameRate)
                }
                override fun onTracksChanged(t: Tracks) { applySavedAudio() }
                override fun onPlaybackStateChanged(state: Int) {
                    // A finished VOD item is saved at position 0 with its duration.
                    if (state == Player.STATE_ENDED && vod) current?.let { Prefs.setPos(this@PlayerActivity, it.url, 0, pl.duration) }
                }
            })
        }
        p.setMediaItem(PlayerKit.item(ch.url))
        // Resume seeks to the position saved for this URL before prepare.
        if (vod && resume) p.seekTo(Prefs.pos(this, ch.url))
        p.prepare()
        p.playWhenReady = true
        // VOD records the last episode only when a seriesId exists. Live records the last channel
        // and adds it to the recent list.
        if (vod) seriesId?.let { Prefs.setLastEp(this, it, ch.url) }
        else { Prefs.setLastUrl(this, ch.url); Prefs.addRecent(this, ch.url) }
        showInfo(ch)
    }

    private fun showInfo(ch: Channel) {
        // Live names carry the 1-based channel number; for example, index 4 shows "5. name".
        findViewById<TextView>(R.id.infoName).text = if (vod) ch.name else "${index + 1}. ${ch.name}"
        findViewById<TextView>(R.id.infoBadge).text = if (vod) ch.group else "مباشر"
        findViewById<TextView>(R.id.infoQuality).text = PlayerKit.quality(null)
        Img.load(findViewById<ImageView>(R.id.infoLogo), ch.logo, 0)
        val now = Date()
        findViewById<TextView>(R.id.clock).text = SimpleDateFormat("HH:mm", Locale.US).format(now)
        findViewById<TextView>(R.id.date).text = SimpleDateFormat("EEEE d MMMM", Locale("ar")).format(now)
        val epg = findViewById<TextView>(R.id.infoEpg)
        epg.text = ""
        // EPG is fetched off the UI thread, only for channels with a streamId. The current == ch
        // check drops a late result that arrives after the channel has changed.
        if (ch.streamId != null) Bg.run(this, { Repo.epg(this, ch, 2) }) { r ->
            if (current == ch) epg.text = r.getOrNull().orEmpty().joinToString("\n") { "${it.start}  ${it.title}" }
        }
        info.visibility = View.VISIBLE
        // Removing the pending hide first restarts the 5 s timer on every show.
        handler.removeCallbacks(hideInfo)
        handler.postDelayed(hideInfo, 5000)
    }

    private fun toggleBar() {
        val show = actionBar.visibility != View.VISIBLE
        actionBar.visibility = if (show) View.VISIBLE else View.GONE
        // Opening the bar also shows the info overlay again and moves focus to the first button,
        // so the D-pad starts inside the bar.
        if (show) { current?.let { showInfo(it) }; findViewById<View>(R.id.aAudio).requestFocus() }
    }

    private fun audioDialog() {
        val p = player ?: return
        val tracks = PlayerKit.audioTracks(p)
        if (tracks.isEmpty()) { Toast.makeText(this, "لا توجد مسارات صوت أخرى", Toast.LENGTH_SHORT).show(); return }
        // The checked entry is the selected track. indexOfFirst gives -1 when no track is
        // selected, which checks nothing.
        AlertDialog.Builder(this).setTitle("الصوت")
            .setSingleChoiceItems(tracks.map { it.label }.toTypedArray(), tracks.indexOfFirst { it.selected },
                DialogInterface.OnClickListener { d, w ->
                    selectAudio(tracks[w])
                    // The label is saved per URL so applySavedAudio can pick the same track when
                    // this item plays again.
                    current?.let { Prefs.setAudioFor(this, it.url, tracks[w].label) }
                    d.dismiss()
                }).show()
    }

    private fun selectAudio(t: PlayerKit.AudioTrack) {
        val p = player ?: return
        // Overrides the audio type with the chosen track of its group; buildUpon keeps all other
        // selection settings.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(t.group.mediaTrackGroup, t.index)).build()
    }

    /** Re-selects the audio track saved for this movie or episode once its tracks are known. */
    private fun applySavedAudio() {
        val p = player ?: return
        val ch = current ?: return
        // audioApplied becomes true only once tracks exist, so earlier onTracksChanged calls keep
        // trying. Live items never restore audio.
        if (audioApplied || !vod) return
        val saved = Prefs.audioFor(this, ch.url)
        if (saved.isEmpty()) return
        val t = PlayerKit.audioTracks(p)
        if (t.isEmpty()) return
        audioApplied = true
        // Nothing changes when the saved label is absent or already selected.
        t.firstOrNull { it.label == saved && !it.selected }?.let { selectAudio(it) }
    }

    private fun subsDialog() {
        val p = player ?: return
        val groups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        // Flattens every text track into a (group, index) pair. Dialog position w maps to subs[w -
        // 1] because position 0 is the off entry.
        val subs = groups.flatMap { g -> (0 until g.length).map { g to it } }
        val names = listOf("إيقاف") + subs.mapIndexed { i, (g, k) -> g.getTrackFormat(k).let { it.label ?: it.language ?: "ترجمة ${i + 1}" } }
        AlertDialog.Builder(this).setTitle("الترجمة").setItems(names.toTypedArray(), DialogInterface.OnClickListener { _, w ->
            val params = p.trackSelectionParameters.buildUpon()
            // Turning subtitles back on also clears the disabled flag that a previous "off" choice
            // set.
            if (w == 0) params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            else params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(subs[w - 1].first.mediaTrackGroup, subs[w - 1].second))
            p.trackSelectionParameters = params.build()
        }).show()
    }

    private val ratios = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
    private val ratioNames = listOf("ملاءمة", "ملء الشاشة", "تكبير")

    /**
     * coerceIn keeps a stored value outside 0..2 from indexing past the list.
     */
    private fun applyRatio() { view.resizeMode = ratios[Prefs.resize(this).coerceIn(0, ratios.size - 1)] }

    private fun nextRatio() {
        // Cycles fit → fill → zoom and wraps from 2 back to 0.
        val i = (Prefs.resize(this) + 1) % ratios.size
        Prefs.setResize(this, i)
        applyRatio()
        Toast.makeText(this, "الأبعاد: " + ratioNames[i], Toast.LENGTH_SHORT).show()
    }

    private fun toggleFav() {
        val ch = current ?: return
        val on = Prefs.toggleFav(this, ch.url)
        Toast.makeText(this, if (on) "أُضيفت للمفضلة ★" else "أُزيلت من المفضلة", Toast.LENGTH_SHORT).show()
    }

    private fun listDialog() {
        // Choosing an entry plays it from the start, without resume.
        AlertDialog.Builder(this).setTitle("القائمة")
            .setSingleChoiceItems(list.mapIndexed { i, c -> "${i + 1}. ${c.name}" }.toTypedArray(), index,
                DialogInterface.OnClickListener { d, w -> d.dismiss(); play(w, false) }).show()
    }

    /** Turns image enhancement on or off (Prefs turns tunneling off with it) and rebuilds the player, which applies it to the video. */
    private fun toggleEnhance() {
        Prefs.setEnhance(this, !Prefs.enhance(this))
        // The position is read before release because the new player starts at 0. It is restored
        // only for VOD; live restarts at its default position.
        val pos = player?.currentPosition ?: 0L
        savePosition()
        // Clearing player makes play build a new one, which reads the changed enhance and tunnel
        // settings.
        player?.release(); player = null
        play(index, false)
        if (vod) player?.seekTo(pos)
        Toast.makeText(this, "تحسين الصورة: " + if (Prefs.enhance(this)) "مفعّل" else "متوقف", Toast.LENGTH_SHORT).show()
    }

    private fun jumpToNumber() {
        val n = numInput.text.toString().toIntOrNull()
        numInput.visibility = View.GONE
        numInput.text = ""
        // Typed numbers are 1-based, and an empty or out-of-range number is discarded. For
        // example, typing 1 then 2 within 1.5 s plays list[11].
        if (n != null && n in 1..list.size) play(n - 1, false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val bar = actionBar.visibility == View.VISIBLE
        when {
            // Digits are collected only in live mode, and each digit restarts the 1.5 s wait
            // before jumpToNumber runs.
            keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && !vod -> {
                numInput.append((keyCode - KeyEvent.KEYCODE_0).toString())
                numInput.visibility = View.VISIBLE
                handler.removeCallbacks(jump)
                handler.postDelayed(jump, 1500)
            }
            // Channel changes and OK apply only in live mode with the bar hidden, so the arrows
            // move focus inside an open bar. Up wraps from the last channel to the first.
            !bar && !vod && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) ->
                if (list.isNotEmpty()) play((index + 1) % list.size, false)
            // Adding list.size before the modulo wraps index 0 to the last channel instead of -1.
            !bar && !vod && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) ->
                if (list.isNotEmpty()) play((index - 1 + list.size) % list.size, false)
            !bar && !vod && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) -> toggleBar()
            // Back closes an open bar first instead of leaving the player.
            keyCode == KeyEvent.KEYCODE_BACK && bar -> toggleBar()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun savePosition() {
        val p = player ?: return
        val ch = current ?: return
        // Only VOD positions above zero are saved. A negative duration, as when it is unknown, is
        // stored as 0.
        if (vod && p.currentPosition > 0) Prefs.setPos(this, ch.url, p.currentPosition, p.duration.coerceAtLeast(0))
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the player released in onStop and resumes. Right after onCreate the player
        // already exists, so nothing happens then.
        if (player == null && list.isNotEmpty()) play(index, true)
    }

    override fun onStop() {
        super.onStop()
        savePosition()
        // Drops any pending info-hide and number-jump callbacks so they cannot fire after the
        // screen stops.
        handler.removeCallbacksAndMessages(null)
        player?.release(); player = null
        view.player = null
        // Playback is leaving the screen, so the display frame rate is reset.
        PlayerKit.resetFrameRate(this)
    }

    companion object {
        @JvmStatic fun onPlayerViewClick(a: PlayerActivity, v: View) = a.toggleBar()
        @JvmStatic fun onBarButtonClick(f: Function0<*>, a: PlayerActivity, v: View) { f.invoke() }
    }
}
