// Stand-in for the Flutter engine: platform views, made by their factories and laid out in the
// activity's content as the Dart side asks.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewType: String, factory: PlatformViewFactory) {
        factories[viewType] = factory
    }
}

class PlatformViewsController(private val content: FrameLayout) {
    val registry = PlatformViewRegistry()
    private val views = HashMap<Int, PlatformView>()

    /** The Dart side's part: makes a view of a registered type and lays it out at width x height. */
    fun createView(viewType: String, viewId: Int, params: Any?, width: Int, height: Int): PlatformView {
        val factory = registry.factories[viewType] ?: error("no factory for $viewType")
        val view = factory.create(content.context, viewId, params)
        content.addView(view.getView(), FrameLayout.LayoutParams(width, height))
        views[viewId] = view
        return view
    }

    fun disposeView(viewId: Int) {
        val view = views.remove(viewId) ?: return
        view.dispose()
        content.removeView(view.getView())
    }
}
