package com.zalnelia.zalnelia_app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val PLATFORM = "cineby/platform"
const val VIDEO_VIEW = "cineby/native-video"

/** Launches MainActivity as Android does, from the manifest's launcher intent. */
fun launch(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/**
 * The start: `mvn -q test -Dtest=AppStart -Dvideo=<path or URL> [-Dsubtitles=<path or URL>] [-Dseconds=N]`.
 * It launches the app under Robolectric and plays the Dart side: the platform channel, then one
 * video view, printing its events and the subtitle text on screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val activity = launch()
        val engine = activity.flutterEngine
        val messenger = engine.dartExecutor.binaryMessenger
        println("isAndroidTv: ${messenger.invokeMethod(PLATFORM, "isAndroidTv")}")
        messenger.invokeMethod(PLATFORM, "setFullscreenCutout", true)
        println("cutout mode: ${activity.window.attributes.layoutInDisplayCutoutMode}")

        val params = mapOf("url" to System.getProperty("video"), "subtitleUrl" to System.getProperty("subtitles"))
        val view = engine.platformViewsController.createView(VIDEO_VIEW, 1, params, 1280, 720)
        messenger.listen("$VIDEO_VIEW/1/events") { println("event: $it") }
        val subtitles = ((view.getView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        var shown = ""
        repeat(System.getProperty("seconds", "5").toInt() * 20) {
            // The main looper's clock runs as fast as the wall clock, so loads have their time.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val text = if (subtitles.visibility == View.VISIBLE) subtitles.text.toString() else ""
            if (text != shown) println("subtitles: ${text.ifEmpty { "(none)" }}")
            shown = text
        }
        messenger.invokeMethod("$VIDEO_VIEW/1", "pause")
        println("position: ${messenger.invokeMethod("$VIDEO_VIEW/1", "position")}")
        engine.platformViewsController.disposeView(1)
    }
}
