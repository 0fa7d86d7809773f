// Replacement for Media3's SubtitleView and CaptionStyleCompat (androidx.media3 is not to be had
// here): the active cues' texts, one a line, at the bottom centre.
package androidx.media3.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.text.Cue

class CaptionStyleCompat(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: Int,
    val edgeColor: Int,
    val typeface: Typeface?,
) {
    companion object {
        const val EDGE_TYPE_NONE = 0
    }
}

class SubtitleView(context: Context) : FrameLayout(context) {
    private val textView = TextView(context).apply { gravity = Gravity.CENTER; visibility = GONE }
    private var bottomPaddingFraction = 0.08f
    // Kept only: these cues carry no embedded styles or sizes.
    private var applyEmbeddedStyles = true
    private var applyEmbeddedFontSizes = true

    init {
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    fun setCues(cues: List<Cue>) {
        textView.text = cues.joinToString("\n") { it.text ?: "" }
        textView.visibility = if (cues.isEmpty()) GONE else VISIBLE
    }

    /**
     * Applies only the text and background colours. Media3's SubtitleView also uses the window
     * colour, edge type, edge colour and typeface.
     */
    fun setStyle(style: CaptionStyleCompat) {
        textView.setTextColor(style.foregroundColor)
        textView.setBackgroundColor(style.backgroundColor)
    }

    fun setFixedTextSize(unit: Int, size: Float) = textView.setTextSize(unit, size)

    fun setApplyEmbeddedStyles(applyEmbeddedStyles: Boolean) {
        this.applyEmbeddedStyles = applyEmbeddedStyles
    }

    fun setApplyEmbeddedFontSizes(applyEmbeddedFontSizes: Boolean) {
        this.applyEmbeddedFontSizes = applyEmbeddedFontSizes
    }

    fun setBottomPaddingFraction(bottomPaddingFraction: Float) {
        this.bottomPaddingFraction = bottomPaddingFraction
        applyBottomPadding()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyBottomPadding()
    }

    private fun applyBottomPadding() = setPadding(0, 0, 0, (bottomPaddingFraction * height).toInt())
}
