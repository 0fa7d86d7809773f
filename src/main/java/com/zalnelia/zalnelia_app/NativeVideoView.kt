/*
 * Hosts a Media3 ExoPlayer inside a Flutter platform view, drawing video to a SurfaceView held in
 * a FrameLayout with a SubtitleView layered on top. Construction reads the creation params, builds
 * and prepares the player, may start a subtitle load, registers the method and event channels, and
 * starts a 250 ms main-thread ticker. Flutter commands arrive through onMethodCall, while player
 * callbacks and the ticker push maps tagged with an "event" key through the sink that onListen
 * stores. Subtitle files are fetched and parsed on a background thread into timed cues, which the
 * ticker matches against the playback position. dispose stops the ticker, detaches both channels
 * and releases the player, and later method calls are answered with null.
 */
package com.zalnelia.zalnelia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Embedded Media3 ExoPlayer surface, controlled over a method/event channel
 * pair whose names carry the platform view id.
 */
class NativeVideoView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int,
    params: Map<String, Any?>
) : PlatformView, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * The video surface; applyResize changes its layout params to size and center it inside the
     * container.
     */
    private val surfaceView = SurfaceView(context)
    // Container so the SurfaceView can be resized inside it and the subtitle
    // view overlaid on the same frame.
    private val container = FrameLayout(context)
    // Subtitle renderer — decoded cues are fed to it directly.
    private val subtitleView = SubtitleView(context)
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Null until Flutter listens, and again after cancel or dispose; send drops events while it is
     * null.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Runs positionTicker on the main thread, which is where it reads the player and updates
     * subtitleView.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val player: ExoPlayer

    /**
     * Set once, in dispose. The ticker, the method handler and the subtitle loader all check it,
     * so they stop acting once the player is released.
     */
    private var released = false
    /**
     * Collapses repeated BUFFERING states, so "buffering" events are sent only when the state
     * changes.
     */
    private var lastBuffering = false

    // Media dimensions, used to compute the fit/zoom rect against the
    // container.
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Pixel width/height ratio reported by the player; applyResize multiplies the video width by
     * it to get the displayed aspect.
     */
    private var pixelRatio: Float = 1f

    // 0=fit,1=zoom,2=fill.
    private var resizeMode = RESIZE_ZOOM

    // Subtitle state. Downloaded + parsed off the main thread; live-applied
    // by clocking playback position against cue start/end times.
    private data class TimedCue(val startMs: Long, val endMs: Long, val cue: Cue)
    /**
     * Written by the loader thread and read by the ticker on the main thread; the list is always
     * replaced whole, never changed in place.
     */
    @Volatile private var timedCues: List<TimedCue> = emptyList()
    /**
     * Bumped for each setSubtitle call. Example: load A takes gen 1, then load B takes gen 2; when
     * A finishes, 1 != 2, so A's cues are dropped.
     */
    @Volatile private var subtitleLoadGen = 0
    /**
     * Null forces the next tick to see a change and push its cue list, even an empty one.
     */
    private var lastShownCues: List<Cue>? = null

    private val positionTicker = object : Runnable {
        override fun run() {
            if (released) return
            // Position is reported only when the player is ready or playing, so an idle player
            // sends no ticks.
            if (eventSink != null && (player.playbackState == Player.STATE_READY || player.isPlaying)) {
                send("position", mapOf("value" to player.currentPosition, "duration" to player.duration))
            }
            // Piggyback subtitle cue resolution onto the existing 250 ms tick
            // so we don't need another timer loop.
            updateSubtitleCues()
            // Reschedules itself; dispose removes the pending post, and the released check covers
            // a run already in progress.
            mainHandler.postDelayed(this, 250)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // Two BUFFERING callbacks in a row send one event. The next READY first sends
                // buffering=false and then "ready".
                Player.STATE_BUFFERING -> if (!lastBuffering) {
                    lastBuffering = true
                    send("buffering", mapOf("value" to true))
                }
                Player.STATE_READY -> {
                    if (lastBuffering) {
                        lastBuffering = false
                        send("buffering", mapOf("value" to false))
                    }
                    // "ready" is sent on every change to READY, for example after each seek or
                    // rebuffer, not only the first time.
                    send("ready", mapOf("duration" to player.duration))
                }
                Player.STATE_ENDED -> send("ended", emptyMap())
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            send("playing", mapOf("value" to isPlaying))
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
            // A ratio of zero or less is treated as square pixels.
            pixelRatio = if (videoSize.pixelWidthHeightRatio > 0f) videoSize.pixelWidthHeightRatio else 1f
            applyResize()
        }

        override fun onPlayerError(error: PlaybackException) {
            // errorCodeName gives Flutter a stable string code; the message falls back to fixed
            // text when the exception has none.
            send("error", mapOf("code" to error.errorCodeName, "message" to (error.message ?: "playback error")))
        }
    }

    init {
        val url = params["url"] as? String ?: ""
        @Suppress("UNCHECKED_CAST")
        val headers = (params["headers"] as? Map<String, String>) ?: emptyMap()
        // Only a positive start position causes a seek after prepare.
        val startAtMs = (params["startAtMs"] as? Number)?.toLong() ?: 0L
        val subtitleUrl = params["subtitleUrl"] as? String
        val autoPlay = params["autoPlay"] as? Boolean ?: true
        val tunneling = params["tunneling"] as? Boolean ?: false
        // A value outside 0..2 reaches the else branch in applyResize and gets the full container
        // size.
        resizeMode = (params["resizeMode"] as? Number)?.toInt() ?: RESIZE_ZOOM

        // Added before subtitleView, so the subtitles draw above the video.
        container.addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            android.view.Gravity.CENTER,
        ))
        // Only a new container size calls for a new surface size: re-applying on every layout would
        // request another layout each time, without end.
        container.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) applyResize()
        }
        container.addView(subtitleView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // Defaults: 22 sp text, opaque white text and a translucent black background, given as
        // ARGB ints.
        val subFontSize = (params["subFontSize"] as? Number)?.toFloat() ?: 22f
        val subFontColor = (params["subFontColor"] as? Number)?.toInt() ?: 0xFFFFFFFF.toInt()
        val subBgColor = (params["subBgColor"] as? Number)?.toInt() ?: 0x99000000.toInt()
        val subBottomFraction = (params["subBottomFraction"] as? Number)?.toFloat() ?: 0f
        applySubtitleStyle(subFontSize, subFontColor, subBgColor, subBottomFraction)

        val trackSelector = DefaultTrackSelector(context).also { sel ->
            if (tunneling) {
                // Tunneling is switched on only when the params ask for it; otherwise the selector
                // keeps its defaults.
                sel.setParameters(sel.buildUponParameters().setTunnelingEnabled(true))
            }
        }

        // Buffer between 30 s and 60 s ahead; start playback after 2.5 s,
        // or after 5 s following a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 60_000, 2_500, 5_000)
            .build()

        // Cross-protocol redirects are allowed, so redirects between http and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(headers)
        // DefaultDataSource passes http(s) URIs to httpFactory and handles local file and content
        // URIs itself.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)

        player = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory)
            )
            .build()
            .apply {
                // The surface and listener are attached before prepare, so the first state and
                // size callbacks are not missed.
                setVideoSurfaceView(surfaceView)
                addListener(playerListener)
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                if (startAtMs > 0) seekTo(startAtMs)
                playWhenReady = autoPlay
            }

        // Starting the load here means its cues appear on a later tick once parsing has finished.
        if (!subtitleUrl.isNullOrEmpty()) {
            setSubtitle(subtitleUrl)
        }

        // The names include the view id, so several player views can have their own channels side
        // by side.
        methodChannel = MethodChannel(messenger, "cineby/native-video/$id")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(messenger, "cineby/native-video/$id/events")
        eventChannel.setStreamHandler(this)

        mainHandler.post(positionTicker)
    }

    /**
     * Applies the current [resizeMode] to [surfaceView]. fit/zoom set the
     * SurfaceView size explicitly (centered by the FrameLayout) so the video
     * keeps its aspect ratio. fill just expands to the container, which
     * distorts.
     */
    private fun applyResize() {
        val w = container.width
        val h = container.height
        // Before the first layout the container measures zero; the layout-change listener calls
        // this again once it has a size.
        if (w == 0 || h == 0) return
        val lp = surfaceView.layoutParams as? FrameLayout.LayoutParams ?: return
        // With no video size yet, or in fill mode, the surface simply matches the container.
        if (videoWidth <= 0 || videoHeight <= 0 || resizeMode == RESIZE_FILL) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT
            lp.gravity = android.view.Gravity.CENTER
            surfaceView.layoutParams = lp
            return
        }
        val videoAspect = (videoWidth * pixelRatio) / videoHeight
        val containerAspect = w.toFloat() / h.toFloat()
        // Example: a 1080x1920 container (aspect 0.5625) and a 1920x1080 video (aspect 1.778). FIT
        // gives 1080x607, letterboxed. ZOOM gives 3413x1920, which overflows the container and is
        // cropped evenly on both sides by the centered gravity.
        val (outW, outH) = when (resizeMode) {
            RESIZE_FIT -> if (containerAspect > videoAspect) {
                Pair((h * videoAspect).toInt(), h)
            } else {
                Pair(w, (w / videoAspect).toInt())
            }
            RESIZE_ZOOM -> if (containerAspect > videoAspect) {
                Pair(w, (w / videoAspect).toInt())
            } else {
                Pair((h * videoAspect).toInt(), h)
            }
            else -> Pair(w, h)
        }
        lp.width = outW
        lp.height = outH
        lp.gravity = android.view.Gravity.CENTER
        surfaceView.layoutParams = lp
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // After dispose every method, even an unknown one, is answered with success(null) instead
        // of an error.
        if (released) {
            result.success(null)
            return
        }
        when (call.method) {
            "play" -> { player.play(); result.success(null) }
            "pause" -> { player.pause(); result.success(null) }
            "seekTo" -> {
                // A missing argument falls back to 0 ms, speed 1 or zoom mode.
                val ms = call.argument<Number>("ms")?.toLong() ?: 0L
                player.seekTo(ms)
                result.success(null)
            }
            "setSpeed" -> {
                val speed = call.argument<Number>("speed")?.toFloat() ?: 1f
                player.setPlaybackSpeed(speed)
                result.success(null)
            }
            "setSubtitle" -> {
                val url = call.argument<String>("url")
                // A null or empty url clears the subtitles and starts no load.
                setSubtitle(url)
                result.success(null)
            }
            "setResizeMode" -> {
                resizeMode = call.argument<Number>("mode")?.toInt() ?: RESIZE_ZOOM
                applyResize()
                result.success(null)
            }
            "position" -> result.success(player.currentPosition)
            "duration" -> result.success(player.duration)
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        // Only one sink is kept; a new listen replaces the previous one.
        eventSink = sink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun send(event: String, data: Map<String, Any?>) {
        val sink = eventSink ?: return
        // Copies data into a new map before adding the "event" key, so the caller's map is never
        // changed; an "event" key in data is overwritten.
        val payload = HashMap<String, Any?>(data)
        payload["event"] = event
        sink.success(payload)
    }

    // ── Subtitle rendering ────────────────────────────────────────────────
    //
    // The subtitle file (SRT/VTT) is fetched and parsed here, and plain Cue
    // objects are pushed to the SubtitleView.

    private fun applySubtitleStyle(
        fontSizeSp: Float,
        textColor: Int,
        bgColor: Int,
        bottomFraction: Float,
    ) {
        // Embedded styles and font sizes are ignored, so the caption style and fixed size below
        // apply to every cue.
        subtitleView.setApplyEmbeddedStyles(false)
        subtitleView.setApplyEmbeddedFontSizes(false)
        subtitleView.setStyle(
            CaptionStyleCompat(
                textColor,
                bgColor,  // background
                /* windowColor */ 0,
                /* edgeType   */ CaptionStyleCompat.EDGE_TYPE_NONE,
                /* edgeColor  */ 0xFF000000.toInt(),
                /* typeface   */ null,
            )
        )
        subtitleView.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSizeSp)
        // bottomFraction is clamped to 0..0.3 and added on top of a 0.08
        // base padding.
        subtitleView.setBottomPaddingFraction(0.08f + bottomFraction.coerceIn(0f, 0.3f))
    }

    /**
     * Scans every cue on each tick. The start time is inclusive and the end time exclusive, so a
     * 1000–4000 cue shows at 1000 but not at 4000. Overlapping cues are shown together.
     */
    private fun updateSubtitleCues() {
        val cues = timedCues
        val active = if (cues.isEmpty()) {
            emptyList()
        } else {
            val pos = player.currentPosition
            cues.filter { pos >= it.startMs && pos < it.endMs }.map { it.cue }
        }
        // Reduce churn: only push to SubtitleView when the active set actually
        // changed (ticker runs every 250 ms).
        if (active != lastShownCues) {
            lastShownCues = active
            subtitleView.setCues(active)
        }
    }

    private fun setSubtitle(url: String?) {
        if (released) return
        val gen = ++subtitleLoadGen
        // Clearing happens at once on the main thread, so the old track disappears even if the new
        // load fails.
        timedCues = emptyList()
        lastShownCues = null
        subtitleView.setCues(emptyList())
        if (url.isNullOrEmpty()) return
        // One daemon thread per request. Earlier threads are not stopped; the generation check
        // below makes their results ignored.
        Thread {
            val parsed = try {
                val body = if (url.startsWith("http://") || url.startsWith("https://")) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8_000
                    conn.readTimeout = 8_000
                    try {
                        conn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                } else {
                    File(url.removePrefix("file://")).readText()
                }
                parseSubtitle(body)
            } catch (_: Exception) {
                // Any download or parse failure yields an empty list, which is never applied, so
                // the subtitles stay cleared.
                emptyList()
            }
            // Only apply if we're still the most recent request — the user may
            // have chosen a different track (or turned subtitles off) while
            // this download was in flight.
            if (!released && gen == subtitleLoadGen && parsed.isNotEmpty()) {
                timedCues = parsed
            }
        }.apply { isDaemon = true; start() }
    }

    /// Hand-rolled SRT/WebVTT parser. Recognises:
    ///   `00:00:01,000 --> 00:00:04,000` (SRT, comma ms)
    ///   `00:00:01.000 --> 00:00:04.000` (VTT, dot ms)
    /// Each block after the timing line is joined with newlines, with
    /// markup tags stripped.
    private fun parseSubtitle(body: String): List<TimedCue> {
        val out = ArrayList<TimedCue>()
        // Normalise CRLF + CR and iterate lines.
        val lines = body.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        var i = 0
        while (i < lines.size) {
            // find, not a whole-line match, so cue settings after the end time on a VTT timing
            // line are tolerated.
            val m = timingRegex.find(lines[i])
            if (m != null) {
                val startMs = toMs(
                    m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4]
                )
                val endMs = toMs(
                    m.groupValues[5], m.groupValues[6], m.groupValues[7], m.groupValues[8]
                )
                val buf = StringBuilder()
                i++
                while (i < lines.size && lines[i].isNotBlank()) {
                    if (buf.isNotEmpty()) buf.append('\n')
                    buf.append(lines[i])
                    i++
                }
                // Tags such as <i> or <c.x> are removed, leaving plain text.
                val clean = buf.toString()
                    .replace(Regex("<[^>]+>"), "")
                    .trim()
                // Skip cues whose "text" is actually image metadata
                // (`xywh=...` coordinates or image file names).
                val looksLikeImageMeta =
                    clean.contains("xywh") ||
                    clean.contains(".jpg") ||
                    clean.contains(".jpeg") ||
                    clean.contains(".png") ||
                    clean.contains(".webp")
                // Cues with no text, or whose end is not after their start, are dropped.
                if (clean.isNotEmpty() && endMs > startMs && !looksLikeImageMeta) {
                    out.add(
                        TimedCue(
                            startMs, endMs,
                            Cue.Builder().setText(clean).build(),
                        )
                    )
                }
            }
            // After a text block, i points at the blank line that ended it; this step moves past
            // it.
            i++
        }
        return out
    }

    /**
     * The fraction is scaled by digit count: "5" gives 500, "25" gives 250, "123" gives 123.
     * Example: 01:02:03,5 becomes ((1*60+2)*60+3)*1000+500 = 3723500 ms. The regex captures only
     * digits, so the zero fallbacks are not reached for matched groups.
     */
    private fun toMs(h: String, m: String, s: String, ms: String): Long {
        var frac = ms.toLongOrNull() ?: 0L
        frac = when (ms.length) {
            1 -> frac * 100
            2 -> frac * 10
            else -> frac
        }
        val hh = h.toLongOrNull() ?: 0L
        val mm = m.toLongOrNull() ?: 0L
        val ss = s.toLongOrNull() ?: 0L
        return ((hh * 60 + mm) * 60 + ss) * 1000L + frac
    }

    /**
     * Flutter sizes and places the container; the surface and subtitles are laid out inside it.
     */
    override fun getView(): View = container

    override fun dispose() {
        // Safe to call twice. The ticker is removed first so no tick reaches the player, and the
        // listener is removed before release so no late callback sends events.
        if (released) return
        released = true
        mainHandler.removeCallbacks(positionTicker)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        player.removeListener(playerListener)
        player.release()
    }

    companion object {
        /**
         * Resize codes as read from the creation params and from setResizeMode.
         */
        private const val RESIZE_FIT = 0
        private const val RESIZE_ZOOM = 1
        private const val RESIZE_FILL = 2

        // Timing line of an SRT/VTT cue: start and end as h:mm:ss[,.]ms.
        private val timingRegex = Regex(
            """(\d{1,2}):(\d{2}):(\d{2})[,.](\d{1,3})\s*-->\s*(\d{1,2}):(\d{2}):(\d{2})[,.](\d{1,3})"""
        )
    }
}
