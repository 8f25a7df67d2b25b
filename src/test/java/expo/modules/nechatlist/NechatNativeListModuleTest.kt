/*
 * Exercises the NechatNativeList module through the test host, which registers it on a fully
 * set-up main activity and calls its functions by name the way JavaScript would. Async functions
 * return a host promise whose value, code or settled flag the tests read. Events land in the
 * host's list, and clipboard, insets, lifecycle and memory callbacks are driven through
 * Robolectric shadows. Media caches and foreground flags are static, so tests restore them on the
 * way out.
 */
package expo.modules.nechatlist

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Insets
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.util.LruCache
import android.view.ActionMode
import android.view.WindowInsets
import android.widget.EditText
import android.widget.FrameLayout
import com.ixvalix.nechat.MainActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import expo.modules.kotlin.AppContext
import expo.modules.localTls
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NechatNativeListModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  /**
   * Registering runs the module's OnCreate hooks right away, so anything they send is already in
   * the host's events before a test starts.
   */
  private val host = AppContext(activity).also { it.register(NechatNativeListModule()) }
  private val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

  private fun call(name: String, vararg args: Any?) = host.call("NechatNativeList", name, *args)
  private fun promise(name: String, vararg args: Any?) = call(name, *args) as AppContext.HostPromise
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Polls every 20 ms for up to 10 s and returns quietly on timeout, so the assertion that follows
   * reports the failure.
   */
  private fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
  }
  // The frame scheduler is process-wide: it is left in the foreground with no frame pending.
  @After
  fun foreground() {
    VectorSources.foreground = true
    VectorFrames.foreground = true
    // Running the main looper for 100 ms lets tasks posted while the flags change run here rather
    // than in the next test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
  }

  private fun insetEvents() = host.events.filter { it.name == "onNavigationInsets" }.map { it.body }

  @Suppress("UNCHECKED_CAST")
  private fun <T> cache(owner: Class<*>, name: String) =
    owner.getDeclaredField(name).apply { isAccessible = true }.get(null) as LruCache<String, T>

  @Test
  fun batteryLevelIsAFractionOrMinusOneWhenUnknown() {
    // With no battery broadcast yet the level is unknown; after the sticky broadcast it is 45 /
    // 100 = 0.45.
    assertEquals(-1.0, promise("batteryLevel").value)
    @Suppress("DEPRECATION")
    activity.application.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100))
    assertEquals(0.45, promise("batteryLevel").value)
  }

  @Test
  fun performanceSnapshotAndConstants() {
    val snapshot = promise("performanceSnapshot").value as Map<*, *>
    assertEquals(setOf("cpuTimeMs", "pssMB", "nativeHeapMB", "processorCount"), snapshot.keys)
    assertEquals(Runtime.getRuntime().availableProcessors(), snapshot["processorCount"])
    assertEquals(
      mapOf("menuHandoffVersion" to "android-material-expressive", "available" to true, "rendererVersion" to 2, "experimental" to true, "nativeEmojiAvailable" to true),
      host.constants("NechatNativeList"),
    )
  }

  @Test
  fun mediaComesFromTheActiveHttpsOriginAndIsCachedUnderThePrimaryKey() {
    val tls = localTls()
    val hits = Collections.synchronizedList(ArrayList<String>())
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/") { exchange ->
        hits.add(exchange.requestURI.toString())
        // A minimal Lottie document, enough for the download to count as done rather than failed.
        val body = """{"v":"5.7.4","fr":30,"ip":0,"op":30,"w":64,"h":64,"layers":[]}""".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
    // The default socket factory is process-wide, so it is swapped to trust the local certificate
    // only inside try and put back in finally.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    try {
      val origin = "https://127.0.0.1:${server.address.port}"
      VectorSources.foreground = true
      promise("clearResourceCache")
      call("setMediaOrigins", listOf(origin), origin)
      // Plain http is no origin: the active one stays the https server.
      call("setMediaOrigins", listOf("http://127.0.0.1:${server.address.port}"), "http://127.0.0.1:${server.address.port}")
      // The emoji URI names another host, yet the request reaches the test server with only its
      // path, so the module fetches from the active origin.
      call("prewarmEmojiFrames", listOf(mapOf("uri" to "https://mirror-1.example/static/emoji/a.json")))
      waitFor { promise("resourceWarmupProgress").value == mapOf("total" to 1, "done" to 1, "failed" to 0) }
      assertEquals(mapOf("total" to 1, "done" to 1, "failed" to 0), promise("resourceWarmupProgress").value)
      assertEquals(listOf("/static/emoji/a.json"), hits)
      // The file name is the hex SHA-256 of the primary cache identity plus the path, not of the
      // server's origin, so cached media survives an origin change.
      val key = MessageDigest.getInstance("SHA-256").digest("${MediaCacheIdentity.primary}/static/emoji/a.json".toByteArray()).joinToString("") { "%02x".format(it) }
      assertTrue(File(activity.filesDir, "animated_resources_v1/$key").isFile)
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(previous)
      // Resets the origins so no later test fetches from the stopped server.
      call("setMediaOrigins", emptyList<String>(), MediaCacheIdentity.primary)
      server.stop(0)
    }
  }

  @Test
  fun saveDocumentCopiesACacheFileToThePickedDocument() {
    val file = File(activity.cacheDir, "report.pdf").apply { writeText("PDF") }
    val target = Uri.parse("content://documents/report")
    val written = ByteArrayOutputStream()
    shadowOf(activity.application.contentResolver).registerOutputStream(target, written)
    // The file sits in cacheDir; the picker's title keeps only the name after the last slash.
    val saved = promise("saveDocument", Uri.fromFile(file).toString(), "a/Отчёт.pdf")
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    assertEquals(48219, picker.requestCode)
    assertEquals("Отчёт.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
    host.onActivityResult(48219, Activity.RESULT_OK, Intent().setData(target))
    waitFor { saved.settled }
    assertEquals(true, saved.value)
    assertEquals("PDF", written.toString())
  }

  @Test
  fun saveDocumentCancelsAndRejects() {
    val file = Uri.fromFile(File(activity.cacheDir, "a.txt").apply { writeText("a") }).toString()
    val cancelled = promise("saveDocument", file, "a.txt")
    // A second save while the picker is open is rejected at once; the first stays pending.
    assertEquals("SAVE_BUSY", promise("saveDocument", file, "a.txt").code)
    host.onActivityResult(48219, Activity.RESULT_CANCELED, null)
    assertEquals(false, cancelled.value)
    val outside = Uri.fromFile(File(activity.filesDir, "b.txt").apply { writeText("b") }).toString()
    // A file under filesDir rather than cacheDir is refused.
    assertEquals("SAVE_FAILED", promise("saveDocument", outside, "b.txt").code)
    controller.pause().stop().destroy()
    // After destroy the host has no current activity, so no picker can be shown.
    assertEquals("SAVE_UNAVAILABLE", promise("saveDocument", file, "a.txt").code)
  }

  @Test
  fun copiedTextHasItsTokensReplaced() {
    // Registers a token map that is applied to text the app copies.
    call("setComposerTokenMap", mapOf("\uE000" to ":smile:"))
    idle()
    // The mapped token between "a" and "b" comes back expanded, and a clip with nothing to replace
    // keeps its original label.
    clipboard.setPrimaryClip(ClipData.newPlainText("t", "a\uE000b"))
    assertEquals("a:smile:b", clipboard.primaryClip!!.getItemAt(0).text.toString())
    clipboard.setPrimaryClip(ClipData.newPlainText("t", "plain"))
    assertEquals("t", clipboard.primaryClip!!.description.label)
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  fun navigationInsetsCountOnlyTappableEdgesAndAreSentWhenChanged() {
    assertEquals(listOf(mapOf("bottom" to 0.0, "left" to 0.0, "right" to 0.0)), insetEvents())
    // The root's last insets are set by reflection; navigation bars report 60 px on the left, but
    // only the tappable element's bottom edge counts.
    val root = ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView, "getViewRootImpl")
    ReflectionHelpers.setField(root, "mLastWindowInsets", WindowInsets.Builder()
      .setInsets(WindowInsets.Type.navigationBars(), Insets.of(60, 0, 0, 126))
      .setInsets(WindowInsets.Type.tappableElement(), Insets.of(0, 0, 0, 126)).build())
    // At xxhdpi the density is 3, so the 126 px bottom inset becomes 42.0 dp, and left stays 0
    // because no tappable element sits there.
    val expected = mapOf("bottom" to 42.0, "left" to 0.0, "right" to 0.0)
    assertEquals(expected, call("navigationButtonInsets"))
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    // Two layout passes with the same insets add one event, since an event is sent only when the
    // values change.
    assertEquals(listOf(mapOf("bottom" to 0.0, "left" to 0.0, "right" to 0.0), expected), insetEvents())
  }

  @Test
  fun composerOffersPasteForAUriAndSendsAnEventInstead() {
    val edit = EditText(activity)
    // The composer is found by the container tag, and focusing its EditText installs the selection
    // action-mode callback.
    activity.findViewById<FrameLayout>(android.R.id.content).addView(FrameLayout(activity).apply { tag = "nechat-composer"; addView(edit) })
    edit.requestFocus()
    val callback = edit.customSelectionActionModeCallback
    clipboard.setPrimaryClip(ClipData.newPlainText("t", "text"))
    // A plain-text clip offers no paste item in the composer's menu.
    edit.startActionMode(callback, ActionMode.TYPE_FLOATING).apply { assertNull(menu.findItem(android.R.id.paste)) }.finish()
    clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/1")))
    val mode = edit.startActionMode(callback, ActionMode.TYPE_FLOATING)
    // With a URI on the clipboard, paste is offered, and clicking it is consumed and sends
    // onClipboardPaste instead of inserting text.
    assertTrue(callback.onActionItemClicked(mode, mode.menu.findItem(android.R.id.paste)))
    assertEquals(listOf("onClipboardPaste"), host.events.map { it.name }.filter { it != "onNavigationInsets" })
  }

  @Test
  fun lifecycleTrimsMediaFollowsTheForegroundAndTearsDown() {
    val compositions = cache<com.airbnb.lottie.LottieComposition>(MessageCanvas::class.java, "compositionCache")
    val posters = cache<Bitmap>(VectorFrames::class.java, "posters")
    // Puts one entry in each static cache so each trim can be checked.
    fun fill() {
      compositions.put("c", com.airbnb.lottie.LottieComposition())
      posters.put("p", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
    }
    fun trimmed() = compositions.size() == 0 && posters.size() == 0
    fill()
    // A moderate trim leaves both caches; a low-running trim or low memory clears them.
    activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
    idle()
    assertFalse(trimmed())
    activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    idle()
    assertTrue(trimmed())
    fill()
    activity.application.onLowMemory()
    idle()
    assertTrue(trimmed())

    // Pausing moves both frame schedulers to the background and resuming brings them back.
    controller.pause()
    idle()
    assertFalse(VectorSources.foreground || VectorFrames.foreground)
    controller.resume()
    idle()
    assertTrue(VectorSources.foreground && VectorFrames.foreground)

    call("setComposerTokenMap", mapOf("x" to "y"))
    val edit = EditText(activity)
    activity.findViewById<FrameLayout>(android.R.id.content).addView(FrameLayout(activity).apply { tag = "nechat-composer"; addView(edit) })
    edit.requestFocus()
    idle()
    assertNotNull(edit.customSelectionActionModeCallback)
    // Tearing the activity down removes the composer's callback, stops rewriting copied text and
    // stops clearing caches on low memory.
    controller.pause().stop().destroy()
    idle()
    assertNull(edit.customSelectionActionModeCallback)
    clipboard.setPrimaryClip(ClipData.newPlainText("t", "x"))
    assertEquals("x", clipboard.primaryClip!!.getItemAt(0).text.toString())
    fill()
    activity.application.onLowMemory()
    idle()
    assertFalse(trimmed())
    // The caches are static, so they are emptied here to keep entries out of later tests.
    posters.evictAll()
    compositions.evictAll()
  }
}
