// Replacement for Media3's DefaultTrackSelector (androidx.media3 is not to be had here): it keeps
// its parameters; the stand-in player has no tracks to choose.
package androidx.media3.exoplayer.trackselection

import android.content.Context

class DefaultTrackSelector(context: Context) {
    var tunnelingEnabled = false
        private set

    fun buildUponParameters() = ParametersBuilder(tunnelingEnabled)

    fun setParameters(parametersBuilder: ParametersBuilder) {
        tunnelingEnabled = parametersBuilder.tunnelingEnabled
    }

    class ParametersBuilder(var tunnelingEnabled: Boolean) {
        fun setTunnelingEnabled(tunnelingEnabled: Boolean) = apply { this.tunnelingEnabled = tunnelingEnabled }
    }
}
