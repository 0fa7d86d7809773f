// Replacement for Media3's common player types (androidx.media3 is not to be had here): plain data.
package androidx.media3.common

class MediaItem private constructor(val uri: String) {
    companion object {
        fun fromUri(uri: String) = MediaItem(uri)
    }
}

class VideoSize(val width: Int, val height: Int, val pixelWidthHeightRatio: Float)

/**
 * Takes the code's name directly, unlike Media3's PlaybackException, which takes an int errorCode
 * and derives the name from it.
 */
class PlaybackException(message: String, val errorCodeName: String) : Exception(message)

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
