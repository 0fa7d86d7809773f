// Replacement for Media3's ExoPlayer and DefaultLoadControl (androidx.media3 is not to be had here).
// The player is a plain stand-in for the media engine: it decodes and draws nothing. It opens the
// media through its data source, reads the MP4's duration and video size, and keeps the playback
// state and a clock that SystemClock drives.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import org.mp4parser.IsoFile
import org.mp4parser.boxes.apple.PixelAspectRationAtom
import org.mp4parser.boxes.sampleentry.VisualSampleEntry
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.channels.Channels

/**
 * Only keeps the four durations in order. Media3's DefaultLoadControl uses them to decide how much
 * media to buffer, while this player buffers nothing.
 */
class DefaultLoadControl private constructor(val bufferDurationsMs: List<Int>) {
    class Builder {
        private var bufferDurationsMs = emptyList<Int>()

        fun setBufferDurationsMs(
            minBufferMs: Int,
            maxBufferMs: Int,
            bufferForPlaybackMs: Int,
            bufferForPlaybackAfterRebufferMs: Int,
        ) = apply {
            bufferDurationsMs = listOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        }

        fun build() = DefaultLoadControl(bufferDurationsMs)
    }
}

class ExoPlayer private constructor(
    private val mediaSourceFactory: DefaultMediaSourceFactory,
    val trackSelector: DefaultTrackSelector?,
    val loadControl: DefaultLoadControl?,
) : Player {
    class Builder(context: Context) {
        private var trackSelector: DefaultTrackSelector? = null
        private var loadControl: DefaultLoadControl? = null
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        fun setTrackSelector(trackSelector: DefaultTrackSelector) = apply { this.trackSelector = trackSelector }

        fun setLoadControl(loadControl: DefaultLoadControl) = apply { this.loadControl = loadControl }

        fun setMediaSourceFactory(mediaSourceFactory: DefaultMediaSourceFactory) =
            apply { this.mediaSourceFactory = mediaSourceFactory }

        /**
         * Throws IllegalStateException when no media source factory was set. Media3's builder
         * falls back to a default factory instead.
         */
        fun build() = ExoPlayer(checkNotNull(mediaSourceFactory), trackSelector, loadControl)
    }

    // Listener callbacks run on the looper of the thread that built the player: posted from a
    // caller's own call, and at once inside the player's own messages, so that they come with the
    // state that they tell of.
    private val handler = Handler(Looper.myLooper()!!)
    private val listeners = ArrayList<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var surfaceView: SurfaceView? = null
    private var released = false
    private var inOwnMessage = false
    private var speed = 1f
    // The clock: the position at clockStartMs, moving only while clockRunning.
    private var positionMs = 0L
    private var clockStartMs = 0L
    private var clockRunning = false
    private val endOfMedia = ownMessage { change { positionMs = duration; setState(Player.STATE_ENDED) } }

    var playbackState = Player.STATE_IDLE
        private set
    var duration = TIME_UNSET
        private set
    var playWhenReady = false
        set(value) = change { field = value }
    val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    val currentPosition: Long
        get() = if (!clockRunning) positionMs else
            (positionMs + ((SystemClock.elapsedRealtime() - clockStartMs) * speed).toLong()).coerceAtMost(duration)

    fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        this.surfaceView = surfaceView
    }

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun removeListener(listener: Player.Listener) {
        listeners -= listener
    }

    fun setMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    fun setPlaybackSpeed(speed: Float) = change { this.speed = speed }

    fun seekTo(positionMs: Long) = change {
        this.positionMs = if (duration == TIME_UNSET) maxOf(0L, positionMs) else positionMs.coerceIn(0L, duration)
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
            setState(Player.STATE_BUFFERING)
            handler.post(ownMessage { if (playbackState == Player.STATE_BUFFERING) change { setState(Player.STATE_READY) } })
        }
    }

    fun prepare() {
        val uri = mediaItem?.uri ?: return
        change { setState(Player.STATE_BUFFERING) }
        Thread {
            val loaded = runCatching { load(uri) }
            handler.post(ownMessage {
                loaded.onSuccess { (durationMs, videoSize) ->
                    change {
                        duration = durationMs
                        positionMs = positionMs.coerceAtMost(duration)
                        setState(Player.STATE_READY)
                    }
                    post { it.onVideoSizeChanged(videoSize) }
                }.onFailure { error ->
                    post { it.onPlayerError(error as PlaybackException) }
                    change { setState(Player.STATE_IDLE) }
                }
            })
        }.apply { isDaemon = true; start() }
    }

    fun release() {
        released = true
        // Only silences the player: queued messages are dropped, and the released checks skip
        // later ones. Media3's release also frees renderers and codecs, and a load already running
        // here still finishes its thread.
        handler.removeCallbacksAndMessages(null)
    }

    /** Reads the media's duration in ms and its first video track's stored size and pixel aspect ratio. */
    private fun load(uri: String): Pair<Long, VideoSize> {
        val bytes = try {
            // Reads the whole media into memory before anything is reported, where Media3 streams
            // it in chunks.
            mediaSourceFactory.dataSourceFactory.open(uri).use { it.readBytes() }
        } catch (e: IOException) {
            throw PlaybackException(e.toString(), when (e) {
                is FileNotFoundException -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                is DefaultHttpDataSource.InvalidResponseCodeException -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                else -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            })
        }
        try {
            // Only MP4 is understood, so any other container fails with
            // ERROR_CODE_PARSING_CONTAINER_MALFORMED, where Media3 detects many container formats.
            val movie = IsoFile(Channels.newChannel(ByteArrayInputStream(bytes))).movieBox
            val header = checkNotNull(movie?.movieHeaderBox) { "no movie header" }
            val video = movie.getBoxes(VisualSampleEntry::class.java, true).firstOrNull()
            val pasp = video?.getBoxes(PixelAspectRationAtom::class.java)?.firstOrNull()
            val ratio = if (pasp != null && pasp.getvSpacing() > 0) pasp.gethSpacing().toFloat() / pasp.getvSpacing() else 1f
            return Pair(header.duration * 1000 / header.timescale, VideoSize(video?.width ?: 0, video?.height ?: 0, ratio))
        } catch (e: Exception) {
            throw PlaybackException("not an MP4 file: $e", "ERROR_CODE_PARSING_CONTAINER_MALFORMED")
        }
    }

    private fun setState(state: Int) {
        playbackState = state
        post { it.onPlaybackStateChanged(state) }
    }

    private fun post(callback: (Player.Listener) -> Unit) {
        val deliver = { listeners.toList().forEach { if (!released) callback(it) } }
        if (inOwnMessage) deliver() else handler.post(deliver)
    }

    private fun ownMessage(block: () -> Unit) = Runnable {
        if (released) return@Runnable
        inOwnMessage = true
        block()
        inOwnMessage = false
    }

    /** Applies a change with the clock stopped, then restarts it and tells of a new isPlaying. */
    private fun change(block: () -> Unit) {
        positionMs = currentPosition
        clockStartMs = SystemClock.elapsedRealtime()
        block()
        handler.removeCallbacks(endOfMedia)
        if (isPlaying != clockRunning) {
            val playing = isPlaying
            clockRunning = playing
            post { it.onIsPlayingChanged(playing) }
        }
        if (clockRunning) handler.postDelayed(endOfMedia, ((duration - positionMs) / speed).toLong())
    }

    private companion object {
        const val TIME_UNSET = -9223372036854775807L
    }
}
