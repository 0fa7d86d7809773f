/*
 * Bridges the Flutter engine to Android for three things: TV detection, switching the
 * display-cutout mode, and a native video platform view. When the engine is configured, it
 * registers a view factory under "cineby/native-video" and opens a method channel. That channel
 * answers "isAndroidTv" with a boolean and "setFullscreenCutout" by changing the window's cutout
 * mode. Any other method gets notImplemented.
 */
package com.zalnelia.zalnelia_app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private val channelName = "cineby/platform"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Keeps FlutterActivity's default engine setup before this activity adds its own view
        // factory and channel.
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.platformViewsController.registry.registerViewFactory(
            "cineby/native-video",
            NativeVideoViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isAndroidTv" -> {
                        val hasLeanback = applicationContext.packageManager
                            .hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                        val uiModeManager =
                            applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                        val isTvUiMode =
                            uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

                        // Either signal is enough: a device that reports the leanback feature, or
                        // one currently in television UI mode, yields true.
                        result.success(hasLeanback || isTvUiMode)
                    }
                    "setFullscreenCutout" -> {
                        // A missing or non-Boolean argument counts as false, which restores the
                        // default cutout mode.
                        val fullscreen = call.arguments as? Boolean ?: false
                        applyCutoutMode(fullscreen)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun applyCutoutMode(fullscreen: Boolean) {
        // Cutout modes need API 28 (P); on older devices the call does nothing, yet the channel
        // still replies success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        // The attribute change is posted to the UI thread, so the channel's success reply can go
        // out before the new mode is applied.
        runOnUiThread {
            val layoutParams = window.attributes
            // SHORT_EDGES lets content draw into the cutout area in fullscreen; DEFAULT returns to
            // the system's normal handling.
            val cutoutMode = if (fullscreen) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
            layoutParams.layoutInDisplayCutoutMode = cutoutMode
            // Assigning the attributes back is what makes the window apply the changed cutout
            // mode.
            window.attributes = layoutParams
        }
    }
}
