// Stand-in for the Flutter engine: channels and the messenger that joins them to the Dart side.
// Messages pass as objects, with no encoding.
package io.flutter.plugin.common

/**
 * Runs the Dart side's method calls synchronously against a handler map and hands back the answer
 * directly, whereas Flutter's BinaryMessenger is an interface whose replies arrive asynchronously.
 */
class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(name) else methodHandlers[name] = handler
    }

    internal fun setStreamHandler(name: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(name) else streamHandlers[name] = handler
    }

    fun hasHandlers(name: String) = name in methodHandlers || name in streamHandlers

    /** The Dart side's call: the handler's success value, or [NOT_IMPLEMENTED]. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = NOT_IMPLEMENTED
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    fun listen(channel: String, sink: EventChannel.EventSink) = streamHandlers[channel]?.onListen(null, sink)

    fun cancel(channel: String) = streamHandlers[channel]?.onCancel(null)

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, whereas Flutter's MethodCall.argument throws
     * ClassCastException for them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, sink: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}

class StandardMessageCodec private constructor() {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}
