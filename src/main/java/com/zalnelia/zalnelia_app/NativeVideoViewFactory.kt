/*
 * Builds a NativeVideoView for each platform view Flutter asks for, passing the shared messenger,
 * the view id and creation params decoded with the standard codec.
 */
package com.zalnelia.zalnelia_app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeVideoViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become an empty map, so the view always gets a non-null
        // params map.
        @Suppress("UNCHECKED_CAST") val params = args as? Map<String, Any?> ?: emptyMap()
        return NativeVideoView(context, messenger, viewId, params)
    }
}
