/*
 * Checks what the launched activity wires into its engine: the platform channel, under the
 * PLATFORM name, and the video view type under VIDEO_VIEW. Each test instance launches its own
 * activity lazily through launch() on first use of activity or messenger. The call helper sends a
 * method to the platform channel and returns its answer. Tests then compare that answer and the
 * window or package state changed through Robolectric shadows: a null answer means success with no
 * value, and NOT_IMPLEMENTED means an unknown method.
 */
package com.zalnelia.zalnelia_app

import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.WindowManager.LayoutParams
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Launched on first use, so each JUnit test instance gets its own activity and engine.
     */
    private val activity by lazy { launch() }
    private val messenger by lazy { activity.flutterEngine.dartExecutor.binaryMessenger }

    private fun call(method: String, arguments: Any? = null) = messenger.invokeMethod(PLATFORM, method, arguments)

    @Test
    fun startRegistersTheVideoViewTypeAndThePlatformChannel() {
        assertTrue(messenger.hasHandlers(PLATFORM))
        // The argument is deliberately not a map, yet creation still succeeds, and the channel is
        // keyed by the view id, 7 here.
        val view = activity.flutterEngine.platformViewsController.createView(VIDEO_VIEW, 7, "no map", 10, 10)
        assertTrue(view is NativeVideoView)
        assertTrue(messenger.hasHandlers("$VIDEO_VIEW/7"))
    }

    @Test
    fun isAndroidTvWithLeanbackOrInTelevisionUiMode() {
        assertEquals(false, call("isAndroidTv"))
        // Leanback alone makes the answer true.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, call("isAndroidTv"))
        // Leanback is turned off again before the UI mode changes, so the next assertion proves
        // that television mode alone is enough.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        shadowOf(activity.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, call("isAndroidTv"))
    }

    @Test
    fun setFullscreenCutoutSetsTheWindowsCutoutMode() {
        val mode = { activity.window.attributes.layoutInDisplayCutoutMode }
        assertNull(call("setFullscreenCutout", true))
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, mode())
        assertNull(call("setFullscreenCutout", false))
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, mode())
        // Set the short-edges mode first, so the next call has something to reset.
        call("setFullscreenCutout", true)
        // A missing argument resets the mode to DEFAULT, just as false does.
        assertNull(call("setFullscreenCutout"))
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, mode())
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call("reboot"))
    }
}
