// Stand-in for the Flutter engine: no Dart runs; the messenger and the platform views are its parts.
package io.flutter.embedding.engine

import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(content: FrameLayout) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(content)
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
