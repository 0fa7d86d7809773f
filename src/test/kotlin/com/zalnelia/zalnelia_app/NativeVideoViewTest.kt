/*
 * Drives NativeVideoView end to end: it creates views through the engine's platform views
 * controller, as the Dart side does, and gathers each view's events from its event channel. The
 * media comes from the bundled clip, temp subtitle files or an in-process HttpServer. That server
 * serves the bytes in served, records each request's X-Token header and stops after every test.
 * Loads run on background threads while callbacks run on the paused main looper. So until
 * alternates real sleeps with looper time, and shownAt seeks and then advances the looper before
 * reading the subtitle TextView.
 */
package com.zalnelia.zalnelia_app

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NativeVideoViewTest {
    private val engine by lazy { launch().flutterEngine }
    private val messenger by lazy { engine.dartExecutor.binaryMessenger }
    /**
     * Resolved against the working directory. The assertions below rely on this clip being 3000 ms
     * long with a 16:9 picture.
     */
    private val clip = File("src/test/resources/clip.mp4").absolutePath
    private lateinit var view: NativeVideoView
    /**
     * The view's root holds the video surface as child 0 and the subtitle view as child 1, whose
     * own child 0 is the TextView.
     */
    private val surface get() = (view.getView() as ViewGroup).getChildAt(0)
    private val subtitleView get() = (view.getView() as ViewGroup).getChildAt(1) as ViewGroup
    private val subtitleText get() = subtitleView.getChildAt(0) as TextView

    // The media server: the files by path, and the X-Token header of each request.
    private val served = HashMap<String, ByteArray>()
    /**
     * Holds null for a request that sent no X-Token header.
     */
    private val tokens = ArrayList<String?>()
    /**
     * Port 0 lets the system pick a free loopback port, which http reads back afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            tokens += exchange.requestHeaders.getFirst("X-Token")
            // This delay lets a later setSubtitle call overtake this one.
            if (exchange.requestURI.path == "/slow.srt") Thread.sleep(500)
            val body = served[exchange.requestURI.path]
            // A length of -1 sends headers with no body, used for any path missing from served,
            // which answers 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        // A pooled executor keeps the delayed slow.srt answer from holding up other requests.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val http = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /** Creates a video view as the Dart side does and listens to its events. */
    private fun open(params: Map<String, Any?>, id: Int = 1, width: Int = 1280, height: Int = 720): List<Map<*, *>> {
        // The same id names both the method channel and the events channel.
        view = engine.platformViewsController.createView(VIDEO_VIEW, id, params, width, height) as NativeVideoView
        val events = ArrayList<Map<*, *>>()
        // Events arrive in order on the main looper, so the list keeps their sequence.
        messenger.listen("$VIDEO_VIEW/$id/events") { events += it as Map<*, *> }
        return events
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        messenger.invokeMethod("$VIDEO_VIEW/1", method, arguments)

    /** Runs the main looper's clock. */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Gives background loads real time, with the clock running in small steps. */
    private fun until(what: String, condition: () -> Boolean) {
        // Checks before each round, so a condition that is already true returns at once. Otherwise
        // there are up to 1000 rounds of 10 ms, about 10 s, before failing.
        repeat(1000) { if (condition()) return; Thread.sleep(10); run(10) }
        fail("never $what")
    }

    private fun List<Map<*, *>>.named(event: String) = filter { it["event"] == event }

    private fun shownAt(ms: Long): String? {
        // After the seek, 300 ms of looper time lets the view update its subtitle. Hidden text
        // counts as null.
        call("seekTo", mapOf("ms" to ms))
        run(300)
        return if (subtitleText.visibility == View.VISIBLE) subtitleText.text.toString() else null
    }

    /**
     * The name is the suffix, so the .srt or .vtt extension survives on the temp file.
     */
    private fun file(name: String, text: String) = File.createTempFile("subs", name).apply { writeText(text) }.path

    @Test
    fun opensPlaysAndEnds() {
        val events = open(mapOf("url" to clip, "startAtMs" to 1000, "autoPlay" to true))
        until("playing") { events.named("playing").isNotEmpty() }
        // Starting at 1000 ms, the 3000 ms clip ends after 2000 ms of playing, so these 2500 ms
        // include the end.
        run(2500)
        // The two buffering events carry true and then false, and ready carries the duration.
        assertEquals(listOf("buffering", "buffering", "ready", "playing"), events.take(4).map { it["event"] })
        assertEquals(listOf(true, false), events.take(2).map { it["value"] })
        assertEquals(3000L, events[2]["duration"])
        val positions = events.named("position").map { it["value"] as Long }
        // Positions must keep coming during play, start no earlier than startAtMs and never go
        // back.
        assertTrue(positions.toString(), positions.size > 5 && positions.first() >= 1000 && positions == positions.sorted())
        // Ending reports ended and then playing false, in that order.
        assertEquals(listOf("ended", "playing"), events.takeLast(2).map { it["event"] })
        assertEquals(false, events.last()["value"])
    }

    @Test
    fun autoPlayFalseDoesNotPlay() {
        val events = open(mapOf("url" to clip, "autoPlay" to false))
        until("ready") { events.named("ready").isNotEmpty() }
        run(1000)
        assertTrue(events.named("playing").isEmpty())
    }

    @Test
    fun opensOverHttpWithHeadersAndReportsErrors() {
        served["/clip.mp4"] = File(clip).readBytes()
        // The header must reach the server on the single request made, so tokens holds exactly one
        // value.
        val events = open(mapOf("url" to "$http/clip.mp4", "headers" to mapOf("X-Token" to "secret")))
        until("ready") { events.named("ready").isNotEmpty() }
        assertEquals(listOf("secret"), tokens)
        val notFound = open(mapOf("url" to "$http/gone.mp4"), id = 2)
        val missing = open(mapOf("url" to "/no/such/file.mp4"), id = 3)
        until("errors") { notFound.named("error").isNotEmpty() && missing.named("error").isNotEmpty() }
        // A 404 and a missing file map to different error code names.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", notFound.named("error")[0]["code"])
        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", missing.named("error")[0]["code"])
    }

    @Test
    fun controlsThePlayer() {
        val events = open(mapOf("url" to clip, "autoPlay" to false))
        until("ready") { events.named("ready").isNotEmpty() }
        assertEquals(3000L, call("duration"))
        val positionAfter = { method: String, arguments: Map<String, Any?>? ->
            call(method, arguments)
            run(500)
            call("position")
        }
        // Position traced: seeking while paused gives 1000. Playing 500 ms gives 1500. At speed
        // 2.0, 500 ms adds 1000 to give 2500, still short of the 3000 ms end. Paused, it stays at
        // 2500.
        assertEquals(1000L, positionAfter("seekTo", mapOf("ms" to 1000)))
        assertEquals(1500L, positionAfter("play", null))
        assertEquals(2500L, positionAfter("setSpeed", mapOf("speed" to 2.0)))
        assertEquals(2500L, positionAfter("pause", null))
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call("stop"))
    }

    @Test
    fun resizesTheSurface() {
        // With no mode given, a 16:9 picture in a 2000x1000 view fills the width. Its height is
        // 2000 × 9 / 16 = 1125, or 1124 after rounding.
        open(mapOf("url" to clip, "autoPlay" to false), width = 2000, height = 1000)
        val size = { listOf(surface.layoutParams.width, surface.layoutParams.height) }
        until("zoomed") { surface.layoutParams.width == 2000 }
        val zoom = size()
        assertTrue(zoom.toString(), zoom[1] in 1124..1125)
        val sizeIn = { mode: Int? -> call("setResizeMode", mapOf("mode" to mode)); size() }
        // Mode 0 fits the height: 1000 × 16 / 9 = 1777.
        assertEquals(listOf(1777, 1000), sizeIn(0))
        assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), sizeIn(2))
        // Mode 5 takes exactly the view's size, and a null mode goes back to the first layout.
        assertEquals(listOf(2000, 1000), sizeIn(5))
        assertEquals(zoom, sizeIn(null))
    }

    @Test
    fun showsSubtitlesFromFilesAndHttp() {
        // Only cue 1, from 1000 to 2000 ms, may show, with its tags stripped and its line break
        // kept. Cue 2 ends before it starts, cue 3 holds only an empty tag and cue 4 is a sprite
        // reference, so 2600 ms shows nothing.
        val srt = "1\n00:00:01,000 --> 00:00:02,000\n<b>Hello</b>\nworld\n\n2\n00:00:02,500 --> 00:00:02,400\nbackwards\n\n" +
            "3\n00:00:02,500 --> 00:00:02,900\n<i></i>\n\n4\n00:00:02,500 --> 00:00:02,900\nsprite.jpg#xywh=0,0,10,10\n"
        open(mapOf(
            "url" to clip, "autoPlay" to false, "subtitleUrl" to file(".srt", srt), "subFontSize" to 30,
            "subFontColor" to 0xFFFFFF00.toInt(), "subBgColor" to 0x80000000.toInt(), "subBottomFraction" to 0.5,
        ))
        until("hello") { shownAt(1000) == "Hello\nworld" }
        assertEquals("Hello\nworld", shownAt(1999))
        // The end time is exclusive: at 2000 ms cue 1 is already gone.
        assertNull(shownAt(2000))
        assertNull(shownAt(2600))
        assertEquals(0xFFFFFF00.toInt(), subtitleText.currentTextColor)
        assertEquals(0x80000000.toInt(), (subtitleText.background as ColorDrawable).color)
        val metrics = subtitleText.resources.displayMetrics
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30f, metrics), subtitleText.textSize)
        // A subBottomFraction of 0.5 leaves a bottom padding of 0.38 of the subtitle view's
        // height.
        assertEquals((0.38f * subtitleView.height).toInt(), subtitleView.paddingBottom)

        // Short fields: 00.5 reads as 500 ms and 01.25 as 1250 ms, as the checks at 499, 500, 1249
        // and 1250 show.
        val vtt = "file://" + file(".vtt", "WEBVTT\n\n00:00:00.5 --> 00:00:01.25\nShort fields\n")
        call("setSubtitle", mapOf("url" to vtt))
        until("vtt") { shownAt(500) == "Short fields" }
        assertNull(shownAt(499))
        assertEquals("Short fields", shownAt(1249))
        assertNull(shownAt(1250))

        served["/subs.srt"] = "1\n00:00:00,000 --> 00:00:03,000\nOver http\n".toByteArray()
        call("setSubtitle", mapOf("url" to "$http/subs.srt"))
        until("http") { shownAt(100) == "Over http" }

        served["/slow.srt"] = "1\n00:00:00,000 --> 00:00:03,000\nToo late\n".toByteArray()
        // The slow request starts first. The VTT request made after it must win, even though the
        // slow answer arrives 500 ms later.
        call("setSubtitle", mapOf("url" to "$http/slow.srt"))
        call("setSubtitle", mapOf("url" to vtt))
        Thread.sleep(800)
        assertEquals("Short fields", shownAt(600))

        // A null url clears the subtitles.
        call("setSubtitle", mapOf("url" to null))
        assertNull(shownAt(600))

        // An error answer still releases the connection.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { listener ->
            call("setSubtitle", mapOf("url" to "http://127.0.0.1:${listener.localPort}/missing.srt"))
            listener.accept().use { socket ->
                socket.soTimeout = 5000
                val request = socket.getInputStream().bufferedReader()
                // Reads the request's header lines up to the blank line that ends them.
                while (request.readLine().isNotEmpty()) {}
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 7\r\n\r\nmissing".toByteArray())
                // A read of -1 means the client closed the connection after the 404 answer. The 5
                // s timeout makes the read fail instead of hanging.
                assertEquals(-1, request.read())
            }
        }
    }

    @Test
    fun disposeStopsEverythingOnce() {
        // No autoPlay key is given, yet the view starts playing.
        val events = open(mapOf("url" to clip))
        until("playing") { events.named("playing").isNotEmpty() }
        engine.platformViewsController.disposeView(1)
        val count = events.size
        run(1000)
        // After disposal, a further 1000 ms of looper time brings no new events.
        assertEquals(count, events.size)
        assertFalse(messenger.hasHandlers("$VIDEO_VIEW/1"))
        assertFalse(messenger.hasHandlers("$VIDEO_VIEW/1/events"))
        // A second dispose must not throw.
        view.dispose()
        var answer: Any? = "no answer"
        view.onMethodCall(MethodCall("position", null), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() {}
        })
        // A method call after disposal answers success with null, not the position.
        assertNull(answer)
    }
}
