/*
 * Robolectric tests of the Emoji view, which plays animated sources frame by frame, and of the
 * module's prewarm, cache clearing and warm-up progress functions. A local HttpServer serves
 * bodies from the mutable files map, so a test can add or replace a source mid-run, and it records
 * every requested path in hits. The choreographer stays paused, so frames arrive only as step()
 * advances the main looper's clock, while loads and renders run on real threads; step() therefore
 * also sleeps in real time. The frame scheduler and the sources keep process-wide foreground
 * flags, which each test sets before it starts and restores when it ends.
 */
package expo.modules.nechatlist

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.ixvalix.nechat.MainActivity
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class NativeEmojiViewTest {
  // A resumed activity's window is visible, as on a device (Robolectric marks it so on request).
  init { System.setProperty("robolectric.areWindowsMarkedVisible", "true") }
  /**
   * The controller is kept so that a test can pause and resume the activity.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val host = AppContext(activity).also { it.register(NechatNativeListModule()) }
  private val content = activity.findViewById<ViewGroup>(android.R.id.content)

  // 10 frames at 10 fps of a 32x32 square: red for frames 0-4, blue for 5-8, green for the last.
  private val lottie = """{"v":"5.7.4","fr":10,"ip":0,"op":10,"w":32,"h":32,"layers":[{"ty":4,"ip":0,"op":10,"st":0,"ks":{},"shapes":[
    {"ty":"rc","p":{"a":0,"k":[16,16]},"s":{"a":0,"k":[32,32]},"r":{"a":0,"k":0}},{"ty":"fl","o":{"a":0,"k":100},
    "c":{"a":1,"k":[{"t":0,"s":[1,0,0,1],"h":1},{"t":5,"s":[0,0,1,1],"h":1},{"t":9,"s":[0,1,0,1]}]}}]}]}""".toByteArray()
  /**
   * Gzips the bytes in memory; the .tgs sources are served in this form.
   */
  private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { out -> out.write(bytes) } }.toByteArray()
  private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
  /**
   * A concurrent map, since the server's threads read it while a test adds or replaces entries.
   */
  private val files = ConcurrentHashMap(mapOf("/a.json" to lottie, "/a.tgs" to gzip(lottie), "/p.png" to png, "/q.png" to png, "/b.json" to lottie))
  private val hits = Collections.synchronizedList(ArrayList<String>())
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      hits.add(exchange.requestURI.path)
      // An unknown path gets a 404 and no body; close() ends the exchange either way.
      val body = files[exchange.requestURI.path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let(exchange.responseBody::write)
      exchange.close()
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"
  /**
   * Opaque ARGB colours matching the animation's frames.
   */
  private val red = 0xffff0000.toInt()
  private val blue = 0xff0000ff.toInt()
  private val green = 0xff00ff00.toInt()

  // Frames come only as the clock is advanced; loads and renders run on real threads meanwhile.
  // The frame scheduler and sources are process-wide: each test starts and ends in the foreground
  // with no frame pending.
  @Before
  fun pauseFrames() {
    ShadowChoreographer.setPaused(true)
    VectorFrames.foreground = true
  }

  @After
  fun stop() {
    // Detaching every view first, then restoring the foreground flags and stepping ten times by 50
    // ms, lets frames still pending drain before the next test.
    content.removeAllViews()
    step()
    VectorSources.foreground = true
    VectorFrames.foreground = true
    repeat(10) { step(50) }
    server.stop(0)
    System.clearProperty("robolectric.areWindowsMarkedVisible")
  }

  /**
   * Advances the looper's clock, sleeps 10 ms of real time so background loads can post back, then
   * runs whatever they posted.
   */
  private fun step(ms: Long = 16) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idle()
  }
  /**
   * Keeps stepping until the condition holds, failing once 10 s of real time have passed.
   */
  private fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); step() }
  }
  private fun call(name: String, vararg args: Any?) = host.call("NechatNativeList", name, *args)
  /**
   * Only animation requests are kept, sorted so that concurrent fetch order does not matter; image
   * requests are left out.
   */
  private fun fetched() = hits.filter { it.endsWith("json") || it.endsWith("tgs") }.sorted()
  /**
   * The warm-up progress promise's value: a map with the keys total, done and failed.
   */
  private fun progress() = (call("resourceWarmupProgress") as AppContext.HostPromise).value

  /**
   * Props are applied in the order given, before the view is attached at 32 by 32.
   */
  private fun emoji(vararg props: Pair<String, Any>) = (host.createView("NechatNativeList", "Emoji") as NativeEmojiView).also { view ->
    props.forEach { (name, value) -> host.setProp(view, name, value) }
    content.addView(view, 32, 32)
  }
  /**
   * Children are found by index: 0 is the preview image, 1 the outline and 2 the raster frame.
   */
  private val NativeEmojiView.preview get() = getChildAt(0) as ImageView
  private val NativeEmojiView.raster get() = getChildAt(2) as ImageView
  /**
   * Null until the raster holds a bitmap drawable.
   */
  private val NativeEmojiView.frame get() = (raster.drawable as? BitmapDrawable)?.bitmap
  private val NativeEmojiView.pixel get() = frame?.getPixel(16, 16)
  // The frame's centre as drawn through the view's colour filter: [r, g, b, a].
  private fun NativeEmojiView.tinted(): List<Int> {
    // A ColorMatrix is 4 rows of 5: each output channel is the dot product of its row with [r, g,
    // b, a] plus the row's fifth entry as an offset.
    val m = ColorMatrix().also((raster.colorFilter as ColorMatrixColorFilter)::getColorMatrix).array
    val c = pixel!!.let { listOf(it shr 16 and 255, it shr 8 and 255, it and 255, it ushr 24) }
    return (0..3).map { row -> ((0..3).sumOf { (m[row * 5 + it] * c[it]).toDouble() } + m[row * 5 + 4]).roundToInt() }
  }

  @Test
  fun showsThePreviewThenTintedNativeFramesAtItsFps() {
    // A fps of 5 should change the frame 4 or 5 times over 60 steps of 16 ms, about one second.
    val view = emoji("uri" to "$base/a.json", "previewUri" to "$base/p.png", "fps" to 5.0, "tintColor" to "#00ff00")
    until { view.preview.drawable != null }
    // The raster stays transparent while only the preview is shown; once frames play the two swap.
    assertEquals(0f, view.raster.alpha)
    host.setProp(view, "playing", true)
    until { view.frame != null }
    assertEquals(red, view.pixel)
    var frames = 0
    var shown = view.frame
    repeat(60) { step(); if (view.frame !== shown) { frames += 1; shown = view.frame } }
    assertTrue("$frames frames in a second", frames in 4..5)
    assertEquals(1f, view.raster.alpha)
    assertEquals(0f, view.preview.alpha)
    // #RRGGBB scales the luminance, solid: paints the tint over the alpha, anything else clears it.
    assertEquals(listOf(0, 54, 0, 255), view.tinted())
    host.setProp(view, "tintColor", "solid:#0000ff")
    // A solid tint gives pure blue at full alpha; a value that is neither form removes the filter.
    assertEquals(listOf(0, 0, 255, 255), view.tinted())
    host.setProp(view, "tintColor", "blue")
    assertNull(view.raster.colorFilter)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun theOutlineFromThePreviewShowsWhilePlayingSetAfterTheUriLoads() {
    // The props come in the order the view defines them; the animation never loads.
    val view = emoji("uri" to "$base/missing.json", "previewUri" to "$base/p.png", "playing" to true)
    until { (view.getChildAt(1) as StickerOutline).path != null }
    val drawn = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    // The centre pixel's alpha byte is 0x50.
    assertEquals(0x50, drawn.getPixel(16, 16) ushr 24)
  }

  @Test
  fun playOnceStopsOnTheLastFrameAndANewReplayKeyPlaysAgain() {
    // The .tgs source is served gzipped; the test waits for the last, green frame.
    val view = emoji("uri" to "$base/a.tgs", "playing" to true, "playOnce" to true, "replayKey" to "1")
    until { view.pixel == green }
    repeat(20) { step() }
    val last = view.frame
    repeat(20) { step() }
    // After the last frame the same bitmap object stays shown, so playback stopped there.
    assertSame(last, view.frame)
    // A new replay key restarts the once-only run from the red first frame.
    host.setProp(view, "replayKey", "2")
    until { view.pixel == red }
    until { view.pixel == green }
  }

  @Test
  fun pausedViewsHoldTheirFrameAndAPrimedOneShowsOne() {
    val paused = emoji("uri" to "$base/a.json")
    // Only the primed view shows a frame before playing, and that frame is the red first one.
    val primed = emoji("uri" to "$base/a.json", "primePausedFrame" to true)
    until { primed.frame != null }
    assertEquals(red, primed.pixel)
    assertNull(paused.frame)
    host.setProp(paused, "playing", true)
    until { paused.frame != null }
    host.setProp(paused, "playing", false)
    val held = paused.frame
    val prime = primed.frame
    repeat(20) { step() }
    // Once paused, each view keeps the very same bitmap across 20 steps.
    assertSame(held, paused.frame)
    assertSame(prime, primed.frame)
  }

  @Test
  fun prewarmCachesValidSourcesCountsTheRestAsFailedAndClearEmptiesTheCache() {
    // Clearing first makes the progress counts and the cache directory start from zero.
    call("clearResourceCache")
    // bad.json has no layers, and the other two bodies are oversized, one of them only after
    // decompression; all three are expected to fail.
    files["/bad.json"] = """{"w":32,"h":32}""".toByteArray()
    files["/big.json"] = ByteArray(4_194_305)
    files["/bomb.tgs"] = gzip(ByteArray(8_388_609))
    call("prewarmEmojiFrames", listOf("a.json", "bad.json", "big.json").map { mapOf("uri" to "$base/$it") })
    call("prewarmStickerFrames", listOf("a.tgs", "bomb.tgs").map { mapOf("uri" to "$base/$it") }, 2.0, 8.0)
    // Five sources in all: the two valid ones are done and the other three failed.
    until { progress() == mapOf("total" to 5, "done" to 2, "failed" to 3) }
    val cache = File(activity.filesDir, "animated_resources_v1")
    // The cache holds exactly the two valid sources, each with the bytes as served, the .tgs one
    // still gzipped.
    assertEquals(setOf(lottie.toList(), files["/a.tgs"]!!.toList()), cache.listFiles()!!.map { it.readBytes().toList() }.toSet())
    // Clearing resets all three counts to zero and empties the directory.
    call("clearResourceCache")
    assertEquals(mapOf("total" to 0, "done" to 0, "failed" to 0), progress())
    assertEquals(0, cache.list()!!.size)
  }

  @Test
  fun memoryTrimDropsFramesAndLoadsWaitForTheForeground() {
    // Laid out by hand at 32 by 32, so the new view is ready to show a frame.
    fun shown() = emoji("uri" to "$base/a.json", "playing" to true).apply { layout(0, 0, 32, 32) }
    val first = shown()
    until { first.frame != null }
    content.removeAllViews()
    // A second view of the same uri shows a frame at once, after the first one was removed.
    assertNotNull(shown().frame)
    content.removeAllViews()
    // After a low-memory trim, a new view of that uri has no frame to show.
    activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    step()
    assertNull(shown().frame)

    // A view laid out as the app leaves loads nothing, nor does a prewarm, until the app returns.
    content.removeAllViews()
    val later = emoji("uri" to "$base/b.json", "playing" to true)
    // With the activity paused, neither the new view's b.json nor the prewarmed c.json is
    // requested within 30 steps.
    controller.pause()
    call("prewarmEmojiFrames", listOf(mapOf("uri" to "$base/c.json")))
    repeat(30) { step() }
    assertEquals(listOf("/a.json"), fetched())
    controller.resume()
    // Resuming lets the waiting view load.
    until { later.frame != null }
  }

  @Test
  fun sourcesThatAreNoAnimationAreNeitherServedNorCached() {
    // A legacy cache file holding an error page gives way to the network; a valid one is promoted.
    fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    // The legacy directory names each file by the SHA-256 hex digest of its URL.
    val legacy = File(activity.cacheDir, "native_stickers_v1").apply { mkdirs() }
    File(legacy, sha("$base/a.json")).writeText("<html>")
    File(legacy, sha("$base/old.json")).writeBytes(lottie)
    files["/n.json"] = "{}".toByteArray()
    val fresh = emoji("uri" to "$base/a.json", "playing" to true)
    val old = emoji("uri" to "$base/old.json", "playing" to true)
    val invalid = emoji("uri" to "$base/n.json", "playing" to true)
    // a.json's legacy copy is not animation data, so it is fetched over the network; old.json's
    // valid copy is used and never requested.
    until { fresh.frame != null && old.frame != null && "/n.json" in hits }
    // A failed load is retried after 5 s, and fetched again since nothing was cached.
    files["/n.json"] = lottie
    // 20 steps, about 320 ms, are not enough for a retry; the 5 s step triggers it.
    repeat(20) { step() }
    assertNull(invalid.frame)
    step(5_000)
    until { invalid.frame != null }
    // Across the test, a.json was requested once, n.json twice and old.json never.
    assertEquals(listOf("/a.json", "/n.json", "/n.json"), fetched())
  }

  @Test
  fun aPausedLoopReplaysFromItsStartAndPlayOnceKeepsALoadingPreview() {
    val view = emoji("uri" to "$base/a.json", "previewUri" to "$base/p.png", "playing" to true, "replayKey" to "1")
    // Blue means playback has reached frames 5 to 8.
    until { view.pixel == blue }
    host.setProp(view, "playing", false)
    repeat(5) { step() }
    // Changing the replay key while paused renders a new frame, and that frame is the red first
    // one.
    host.setProp(view, "replayKey", "2")
    val cached = view.frame
    until { view.frame !== cached }
    assertEquals(red, view.pixel)

    // A recycled view given another uri and playOnce in one update still shows the new preview.
    host.setProp(view, "playing", false)
    // Uri, preview and playOnce change in separate setProp calls while the view is not playing.
    host.setProp(view, "uri", "$base/a.tgs")
    host.setProp(view, "previewUri", "$base/q.png")
    host.setProp(view, "playOnce", true)
    until { view.preview.drawable != null }
  }
}
