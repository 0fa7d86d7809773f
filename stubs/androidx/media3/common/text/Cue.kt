// Replacement for Media3's Cue (androidx.media3 is not to be had here): a cue's text.
package androidx.media3.common.text

class Cue private constructor(val text: CharSequence?) {
    class Builder {
        private var text: CharSequence? = null

        fun setText(text: CharSequence) = apply { this.text = text }

        fun build() = Cue(text)
    }
}
