/*
 * Robolectric tests of how a message payload becomes a drawn MessageCanvas, reached through the
 * NechatNativeListModule's Preview and List views hosted in an AppContext. Each test builds a JSON
 * payload and shows it in one of two ways. A Preview is set up synchronously and idled once. A
 * List row is laid out off the main thread, so waitFor polls for it. The test then checks the
 * canvas's geometry blocks, the draw calls recorded by the shadow Canvas, real pixels, or the
 * events the host collected. A local HttpServer on a free port serves the image and animation
 * files and records each requested path in hits, and it is stopped after every test.
 */
package expo.modules.nechatlist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.ixvalix.nechat.MainActivity
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MessageCanvasTest {
  /**
   * setup() drives the activity through create, start and resume, so the content view exists
   * before views are added; JUnit builds a fresh instance, and so a fresh activity, for every
   * test.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * The host stands in for the JavaScript side: createView, setProp, callView and call reach the
   * module, and its events list collects what the views emit.
   */
  private val host = AppContext(activity).apply { register(NechatNativeListModule()) }
  private val content = activity.findViewById<ViewGroup>(android.R.id.content)

  // Serves a 1x1 PNG and a Lottie animation of one red square.
  private val lottie = """{"v":"5.7.4","fr":30,"ip":0,"op":30,"w":64,"h":64,"layers":[{"ty":4,"ip":0,"op":30,"st":0,"ks":{},
    "shapes":[{"ty":"rc","p":{"a":0,"k":[32,32]},"s":{"a":0,"k":[48,48]},"r":{"a":0,"k":0}},{"ty":"fl","c":{"a":0,"k":[1,0,0,1]},"o":{"a":0,"k":100}}]}]}"""
  /**
   * Served for any path ending in .png.
   */
  private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
  /**
   * Appended on the server's handler thread and read by the tests, so every access locks the list
   * itself.
   */
  private val hits = ArrayList<String>()
  /**
   * Port 0 lets the system pick a free port; the server starts in the initializer so that origin
   * can read the bound port.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      synchronized(hits) { hits.add(exchange.requestURI.path) }
      // The body is picked by path suffix alone; any other path gets an empty body and so a 404.
      val body = when {
        exchange.requestURI.path.endsWith(".png") -> png
        exchange.requestURI.path.endsWith(".json") -> lottie.toByteArray()
        else -> ByteArray(0)
      }
      // A length of -1 declares that no body follows, which is what the 404 case sends.
      exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
      // Closing the response body ends the exchange.
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  private val origin = "http://127.0.0.1:${server.address.port}"

  @After
  fun stop() = server.stop(0)

  /**
   * Advances the main looper's clock by ms and runs every task that falls due in that span.
   */
  private fun idle(ms: Long = 50) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
  /**
   * Polls up to 300 times, advancing the looper 20 ms and sleeping 10 ms of real time between
   * checks, so work on background threads can finish and post back; gives up with a failure after
   * that.
   */
  private fun waitFor(done: () -> Boolean) {
    repeat(300) { if (done()) return; idle(20); Thread.sleep(10) }
    fail("timed out")
  }
  /**
   * Draws the view into a bitmap-backed Canvas of its own size and returns that canvas's shadow,
   * whose history of draw calls the tests inspect.
   */
  private fun drawn(c: MessageCanvas) = shadowOf(Canvas(Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888)).also(c::draw))
  /**
   * Depth-first search that returns the view itself if it is a MessageCanvas, otherwise the first
   * one found among its descendants.
   */
  private fun canvasIn(view: View): MessageCanvas? = view as? MessageCanvas
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { canvasIn(group.getChildAt(it)) } }
  /**
   * Later pairs in mapOf win, so fields passed in can replace the default text and time.
   */
  private fun payload(vararg fields: Pair<String, Any>) = JSONObject(mapOf("text" to "Hello", "time" to "12:00", *fields)).toString()

  /**
   * Adds a 400 by 800 Preview, presents the payload at width 400, idles once and returns the
   * MessageCanvas inside; the !! fails the test if none was created.
   */
  private fun preview(payload: String, appearance: String = "{}"): MessageCanvas {
    val view = host.createView("NechatNativeList", "Preview")
    content.addView(view, 400, 800)
    host.setProp(view, "presentation", mapOf("payload" to payload, "width" to 400.0, "appearance" to appearance))
    idle()
    return canvasIn(view)!!
  }

  // A List with one row "m", as the app shows it; the model is laid out off the main thread.
  private val list by lazy { host.createView("NechatNativeList", "List").also { content.addView(it, 320, 400) } }
  /**
   * Every call uses the key "m", so a second call replaces the payload of the same row instead of
   * adding one; the wait ends only once the row shows this payload and no layout is pending.
   */
  private fun row(payload: String): MessageCanvas {
    host.setProp(list, "model", mapOf("width" to 320.0, "appearance" to "{}", "rows" to listOf(mapOf("key" to "m", "payload" to payload))))
    waitFor { canvasIn(list)?.geometry?.payload == payload && !list.isLayoutRequested }
    return canvasIn(list)!!
  }
  /**
   * Reports each onAction event as its action and value pair, in the order they were emitted.
   */
  private fun actions() = host.events.filter { it.name == "onAction" }.map { it.body!!["action"] to it.body!!["value"] }
  /**
   * Down and up come 10 ms apart at one point, and the 400 ms idle lets any delayed handling of
   * the tap run before the events are read.
   */
  private fun tap(c: MessageCanvas, x: Float, y: Float) {
    val down = SystemClock.uptimeMillis()
    c.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    c.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0))
    idle(400)
  }
  /**
   * Throws if the geometry holds no block of that type.
   */
  private fun block(c: MessageCanvas, type: String) = c.geometry!!.blocks.first { it.type == type }

  @Test
  fun previewDrawsThePresentedMessageAtItsBubble() {
    // A "mine" payload paints its first path in the appearance's button colour, while the other
    // payload below paints it in the card colour.
    val mine = preview(payload("mine" to true), """{"button":"#ff0000"}""")
    val bubble = mine.geometry!!.bubble
    // The preview shows the bubble at its own top-left.
    assertEquals(listOf(-bubble.left.toInt(), -bubble.top.toInt()), listOf(mine.left, mine.top))
    // A mine message without extra fields lays out exactly these three blocks, in this order.
    assertEquals(listOf("text", "time", "delivery"), mine.geometry!!.blocks.map { it.type })
    assertEquals(0xffff0000.toInt(), drawn(mine).getDrawnPathPaint(0).color)
    assertEquals(0xff00ff00.toInt(), drawn(preview(payload(), """{"card":"#00ff00"}""")).getDrawnPathPaint(0).color)
  }

  @Test
  fun everyBlockTypeIsDrawnInItsRect() {
    val canvas = preview(payload(
      "sender" to "Ann", "forwarded" to "Bob", "reply" to "Carl\nhi", "comments" to true,
      "story" to mapOf("title" to "Story", "media" to listOf(mapOf("uri" to "")), "overlays" to listOf(mapOf("type" to "text", "text" to "Hi", "x" to .5, "y" to .5))),
      "post" to mapOf("title" to "Poll", "text" to "Pick", "author" to "Dan", "options" to listOf(mapOf("id" to 1, "text" to "A")), "votes" to 1),
      "media" to listOf(mapOf("index" to 0, "type" to "image"), mapOf("index" to 1, "type" to "video"), mapOf("index" to 2, "type" to "file", "name" to "a.pdf", "uri" to "f"),
        mapOf("index" to 3, "type" to "voice", "duration" to 3, "uri" to "v")),
      "links" to listOf(mapOf("url" to "https://a.b", "title" to "A")),
      "reactions" to listOf(mapOf("text" to "+", "count" to 2)),
    ))
    val drawn = drawn(canvas)
    // The bounds of every round rect drawn, which the panelled blocks' rects must each match
    // exactly.
    val panels = (0 until drawn.roundRectPaintHistoryCount).map { drawn.getDrawnRoundRect(it).rect }
    val blocks = canvas.geometry!!.blocks
    val panelled = setOf("reply", "panel", "image", "pollOption", "post", "video", "file", "link", "reaction", "comments", "avatar")
    // The payload must produce at least one block of every panelled type, and no type may be
    // missing from the set.
    assertEquals(panelled, blocks.map { it.type }.filter { it in panelled }.toSet())
    // The block type is the failure message, so a missing panel names itself.
    blocks.filter { it.type in panelled }.forEach { assertTrue(it.type, it.rect in panels) }
    val voice = block(canvas, "voice").rect
    // The voice block's play button is a circle of radius 20 whose centre lies 20 to the right of
    // the block's left edge.
    assertTrue((0 until drawn.circlePaintHistoryCount).map { drawn.getDrawnCircle(it) }.any { it.centerX == voice.left + 20 && it.radius == 20f })
  }

  @Test
  fun tapsOnBlocksReportTheirActionsAndSelectWhileSelecting() {
    val canvas = row(payload("links" to listOf(mapOf("url" to "https://c.d", "title" to "C", "channel" to true, "contact" to true)),
      "media" to listOf(mapOf("index" to 0, "type" to "image"))))
    val card = block(canvas, "link").rect
    // Both taps are 100 below the card's top, one near each side: the left one reports the url
    // with #write, the right one the url with #add, and the image tap reports its index "0".
    tap(canvas, card.left + 10, card.top + 100)
    tap(canvas, card.right - 10, card.top + 100)
    tap(canvas, block(canvas, "image").rect.centerX(), block(canvas, "image").rect.centerY())
    assertEquals(listOf("link" to "https://c.d#write", "link" to "https://c.d#add", "media" to "0"), actions())

    // Once selection is active, a tap anywhere reports "select" with an empty value instead of the
    // block's own action; the 200 ms idle lets the prop reach the row.
    host.setProp(list, "selectionActive", true)
    idle(200)
    tap(canvas, card.centerX(), card.centerY())
    assertEquals("select" to "", actions().last())
    assertTrue(canvas.messageSelected)
    val bubble = canvas.geometry!!.bubble
    // The checkbox is the only circle of radius 11, drawn 20 to the right of the bubble at its
    // vertical middle.
    val checkbox = drawn(canvas).let { d -> (0 until d.circlePaintHistoryCount).map { d.getDrawnCircle(it) } }.single { it.radius == 11f }
    assertEquals(listOf(bubble.right + 20, bubble.centerY()), listOf(checkbox.centerX, checkbox.centerY))
  }

  @Test
  fun uploadProgressAndVoicePositionAreDrawn() {
    val canvas = row(payload("media" to listOf(mapOf("index" to 0, "type" to "image", "uri" to "u1"), mapOf("index" to 1, "type" to "voice", "duration" to 10, "uri" to "u2"))))
    fun arcs() = drawn(canvas).let { d -> (0 until d.arcPaintHistoryCount).map { d.getDrawnArc(it).sweepAngle } }
    // Counts the waveform bars that are 2 wide (to within .01) and drawn with a fully opaque
    // paint, the alpha byte being 255.
    fun playedBars() = drawn(canvas).let { d -> (0 until d.roundRectPaintHistoryCount).map { d.getDrawnRoundRect(it) } }
      .count { kotlin.math.abs(it.rect.width() - 2f) < .01f && it.paint.color ushr 24 == 255 }
    assertEquals(emptyList<Float>(), arcs())
    host.callView(list, "updateDownload", mapOf("uri" to "u1", "uploading" to true, "uploadProgress" to 0.4))
    idle(250)
    // A progress of 0.4 sweeps 0.4 × 360 = 144 degrees, one arc in all.
    assertEquals(listOf(144f), arcs())
    host.callView(list, "updateDownload", mapOf("uri" to "u1", "uploading" to false))
    idle(250)
    // Once uploading is false the ring is no longer drawn.
    assertEquals(emptyList<Float>(), arcs())

    // One bar every 4 dp of the waveform; those up to the position are opaque.
    val bars = ((block(canvas, "voice").rect.width() - 53) / 4).toInt()
    // At position zero only the first bar is opaque.
    assertEquals(1, playedBars())
    host.callView(list, "updateAudio", mapOf("uri" to "u2", "playing" to true, "position" to 5000.0, "duration" to 10000.0))
    // Halfway through, half the bars plus the first are opaque: with 40 bars, 21.
    assertEquals(bars / 2 + 1, playedBars())
  }

  @Test
  fun imagesAreLoadedThroughGlideAndDrawn() {
    val image = preview(payload("media" to listOf(mapOf("index" to 0, "type" to "image", "preview" to "$origin/p.png"))))
    // The load may finish while the preview is set up, so the drawn bitmap is looked for rather
    // than a change from a first drawing.
    waitFor { "Bitmap at" in drawn(image).description }
    // The image was requested exactly once, and nothing else was requested.
    assertEquals(listOf("/p.png"), synchronized(hits) { hits.toList() })
  }

  @Test
  fun animatedStickersAreLoadedAsAnimations() {
    val sticker = preview(payload("text" to "", "emojiOnly" to true, "sticker" to "$origin/s.json"))
    // The canvas's private map from block to loaded animation, read by reflection.
    val animations = ReflectionHelpers.getField<Map<Block, com.airbnb.lottie.LottieDrawable>>(sticker, "animations")
    waitFor { animations.isNotEmpty() }
    assertEquals(block(sticker, "sticker"), animations.keys.single())
    // The composition keeps the width of 64 declared in the served JSON.
    assertEquals(64, animations.values.single().composition.bounds.width())
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun aStickerRowDrawsItsAnimationCentredInItsBlock() {
    val canvas = row(payload("text" to "", "emojiOnly" to true, "sticker" to "$origin/s.json"))
    // After the animation arrives, the 200 ms idle lets the row draw a frame of it.
    waitFor { ReflectionHelpers.getField<Map<Block, Any>>(canvas, "animations").isNotEmpty() }
    idle(200)
    val pixels = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888).also { canvas.draw(Canvas(it)) }
    // Full scan for every pixel that is exactly opaque red.
    val red = (0 until canvas.width).flatMap { x -> (0 until canvas.height).map { y -> x to y } }.filter { (x, y) -> pixels.getPixel(x, y) == 0xffff0000.toInt() }
    // The red square fills the middle 48 of the animation's 64 units, so 102 of the block's 136 dp.
    val rect = block(canvas, "sticker").rect
    // The red area's bounding box as left, top, then right and bottom, both exclusive.
    val drawn = listOf(red.minOf { it.first }, red.minOf { it.second }, red.maxOf { it.first } + 1, red.maxOf { it.second } + 1)
    // 136 − 102 = 34 dp is left over, 17 on each side, so the square sits centred in the block.
    assertEquals(listOf(rect.left + 17, rect.top + 17, rect.right - 17, rect.bottom - 17).map { it.toInt() }, drawn)
  }

  @Test
  fun aRisingReactionBurstsItsPreloadedEffect() {
    // Bursts play only in a shown window, which Robolectric's window manager never reports; frames
    // follow the clock, so the effect can be seen while it plays.
    ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility", ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    // With the choreographer paused, frames run only as the looper's clock is advanced.
    ShadowChoreographer.setPaused(true)
    val effect = "$origin/e.json"
    // The effect is fetched ahead of any row using it, and the wait ends once the server has
    // served it.
    host.call("NechatNativeList", "preloadReactionEffects", listOf(effect))
    waitFor { synchronized(hits) { "/e.json" in hits } }
    // Builds a payload for row "m" with one "+" reaction of the given count, linked to the effect
    // and with reaction animation on.
    fun reacted(count: Int) = payload("animateReactions" to true, "reactions" to listOf(mapOf("text" to "+", "count" to count, "effectUri" to effect)))
    row(reacted(1))
    // The pool's static list of playing bursts, read once by reflection and checked again later.
    val active = ReflectionHelpers.getStaticField<List<ReactionEffectPool.Entry>>(ReactionEffectPool::class.java, "active")
    idle(200)
    // A reaction first shown with count 1 starts no burst.
    assertEquals(emptyList<String>(), active.map { it.key })
    // Raising the same row's count from 1 to 2 starts one burst, keyed by row key and reaction
    // text.
    row(reacted(2))
    waitFor { active.isNotEmpty() }
    assertEquals(listOf("m:+"), active.map { it.key })
  }
}
