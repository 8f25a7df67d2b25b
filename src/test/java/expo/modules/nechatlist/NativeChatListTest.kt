/*
 * Robolectric tests of the module's List view, driven as JavaScript would drive it: model and
 * props set through the host, commands sent with callView, and events read back. The view's first
 * child is a FrameLayout holding a RecyclerView whose children are the MessageCanvas rows. The
 * frame also takes a floating video note as its second child. show() pushes a model and pumps the
 * main looper until the adapter holds as many rows as the model, and at() reads state partway
 * through an animation. The tests cover row order and insets, diffing of models, props, scrolling
 * and its reported offsets, removals, download and audio state, gestures, highlighting, selection,
 * inline and floating video, avatars, and a sent message's flight.
 */
package expo.modules.nechatlist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixvalix.nechat.MainActivity
import expo.modules.kotlin.AppContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeChatListTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host = AppContext(activity).apply { register(NechatNativeListModule()) }
  private val view = host.createView("NechatNativeList", "List").also {
    activity.findViewById<ViewGroup>(android.R.id.content).addView(it, 400, 600)
  }
  /**
   * The frame and the RecyclerView are found by child index, so the tests rely on this nesting.
   */
  private val frame = (view as ViewGroup).getChildAt(0) as FrameLayout
  private val list = frame.getChildAt(0) as RecyclerView

  private fun idle(ms: Long = 50) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
  /**
   * RecyclerView's child order need not follow the screen, so rows are sorted by their top.
   */
  private fun rows() = (0 until list.childCount).map { list.getChildAt(it) as MessageCanvas }.sortedBy { it.top }
  /**
   * Throws when no row with that key is laid out.
   */
  private fun row(key: String) = rows().first { it.rowKey == key }
  /**
   * The body of every event with that name, oldest first.
   */
  private fun events(name: String) = host.events.filter { it.name == name }.map { it.body }
  private fun drawn(c: MessageCanvas) = shadowOf(Canvas(Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888)).also(c::draw))
  /**
   * The given text with a fixed time; later pairs can override either.
   */
  private fun payload(text: String, vararg more: Pair<String, Any>) = JSONObject(mapOf("text" to text, "time" to "12:00", *more)).toString()

  // Sets the model as JavaScript would and runs the main looper until its rows, laid out off the
  // main thread, are handed over (each test's models differ in length). Unless settled, no frame
  // has run yet.
  private fun show(vararg rows: Pair<String, String>, extra: Map<String, Any?> = emptyMap(), settle: Boolean = true) {
    // Entries in extra are added to the model map, and a key in extra replaces the same key in the
    // base map.
    host.setProp(view, "model", mapOf("width" to 400.0, "appearance" to "{}", "rows" to rows.map { mapOf("key" to it.first, "payload" to it.second) }) + extra)
    val looper = shadowOf(Looper.getMainLooper())
    repeat(2000) {
      // Rows are matched by count alone, so the loop returns as soon as the adapter's count
      // reaches the model's.
      if (list.adapter!!.itemCount == rows.size) return if (settle) idle() else Unit
      // With nothing queued, a short real sleep gives the background layout time to post its
      // result.
      if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
    }
    fail("model not shown")
  }
  /**
   * Each key becomes a row whose text is the key itself.
   */
  private fun show(vararg keys: String, extra: Map<String, Any?> = emptyMap(), settle: Boolean = true) =
    show(*keys.map { it to payload(it) }.toTypedArray(), extra = extra, settle = settle)

  // Idling runs every frame of running animations, so a state within them is read from the end of
  // an animator of that length started alongside.
  private fun <T> at(ms: Long, read: () -> T): T {
    // The listener appends one reading when the animator ends; single() fails unless exactly one
    // reading was taken during the idle.
    val value = ArrayList<T>()
    ValueAnimator.ofFloat(0f, 1f).apply {
      duration = ms
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) { value.add(read()) }
      })
      start()
    }
    idle()
    return value.single()
  }

  @Test
  fun rendersTheModelRowsInOrderWithEdgeInsets() {
    // The insets are applied only at the list's edges, the top inset to the first row and the
    // bottom inset to the last.
    show("a", "b", "c", extra = mapOf("topInset" to 10.0, "bottomInset" to 20.0))
    assertEquals(listOf("a", "b", "c"), rows().map { it.rowKey })
    assertEquals(listOf("a", "b", "c"), rows().map { it.geometry!!.data.optString("text") })
    assertEquals(listOf(10f, 0f, 0f), rows().map { it.topInset })
    assertEquals(listOf(0f, 0f, 20f), rows().map { it.bottomInset })
  }

  @Test
  fun aNewModelIsDiffedKeepingUnchangedRows() {
    show("a", "b")
    val a = row("a")
    val layout = a.geometry
    // "a" keeps its payload, "b" changes and "c" is new.
    show("a" to payload("a"), "b" to payload("b2"), "c" to payload("c"))
    // The unchanged row keeps both its view and its laid-out geometry, while "b" is laid out again
    // with its new text.
    assertSame(a, row("a"))
    assertSame(layout, row("a").geometry)
    assertEquals("b2", row("b").geometry!!.data.optString("text"))
    assertEquals(listOf("a", "b", "c"), rows().map { it.rowKey })
  }

  @Test
  fun propsReachTheRows() {
    show("a", "b")
    // A negative inset is clamped to 0.
    host.setProp(view, "stickyBottomInset", -5.0)
    assertEquals(0f, row("b").stickyBottomInset)
    host.setProp(view, "stickyBottomInset", 24.0)
    assertEquals(24f, row("b").stickyBottomInset)
    host.setProp(view, "scrollEnabled", false)
    assertFalse(list.layoutManager!!.canScrollVertically())
    // Hiding one key marks only that row's menu as hidden and emits a single onMenuVisibility
    // event naming the key.
    host.setProp(view, "hiddenKey", "a")
    assertTrue(row("a").menuHidden)
    assertFalse(row("b").menuHidden)
    assertEquals(listOf(mapOf("key" to "a")), events("onMenuVisibility"))
    // A faded key starts at alpha 0 and is back at 1 within 300 ms.
    host.setProp(view, "fadedKey", "b")
    assertEquals(0f, row("b").alpha)
    idle(300)
    assertEquals(1f, row("b").alpha)
  }

  @Test
  fun scrollFunctionsAndFocusCommandsMoveTheList() {
    // Thirty rows overflow the 600 px list, which shows its end first, so r29 is the last row laid
    // out.
    val keys = Array(30) { "r$it" }
    show(*keys)
    assertEquals("r29", rows().last().rowKey)
    // Jumping to index 0 puts r0 at the very top and emits an onState with focusCommand −1 and
    // focusKey r0.
    host.callView(view, "scrollToIndex", 0, 0.0, false)
    idle()
    assertEquals("r0" to 0, rows().first().let { it.rowKey to it.top })
    assertEquals(mapOf("focusCommand" to -1, "focusKey" to "r0"), events("onState").last())
    // Rows of equal height h put r1 at h, so an offset of 2h brings r2 to the top.
    host.callView(view, "scrollToOffset", 2.0 * rows()[1].top, false)
    assertEquals("r2" to 0, rows().first().let { it.rowKey to it.top })
    // After scrolling to the end, the last row's bottom meets the list's 600 px height.
    host.callView(view, "scrollToEnd", true)
    idle()
    assertEquals("r29" to 600, rows().last().let { it.rowKey to it.bottom })
    // A new model with a focus command of 1 on r5 at position 0.5 centres that row: its top is
    // (600 − height) / 2, to within 1 px.
    show(*keys, "r30", extra = mapOf("focus" to mapOf("command" to 1.0, "key" to "r5", "position" to 0.5)))
    assertEquals((600 - row("r5").height) / 2f, row("r5").top.toFloat(), 1f)
    // The command comes back in onState as an Int.
    assertEquals(mapOf("focusCommand" to 1, "focusKey" to "r5"), events("onState").last())
  }

  @Test
  fun scrollOffsetsAreTheContentsOwnFromTheTopAndFromTheEnd() {
    // Rows of different heights: a date, texts of one and three lines, a sticker and a file.
    val kinds = listOf(mapOf("kind" to "date", "text" to "Today"), mapOf("text" to "a"), mapOf("text" to "a\nb\nc"), mapOf("text" to "", "sticker" to "s"),
      mapOf("text" to "", "media" to listOf(mapOf("index" to 0, "type" to "file", "name" to "a.pdf"))))
    // Fifteen rows cycle through the five kinds, each with a time added.
    show(*Array(15) { "r$it" to JSONObject(kinds[it % kinds.size] + ("time" to "12:00")).toString() }, extra = mapOf("topInset" to 10.0, "bottomInset" to 20.0))
    // The latest onState that carries an offset; other onState events lack that key.
    fun state() = events("onState").last { it!!.containsKey("offset") }!!
    fun shown() = rows().map { it.rowKey to it.top }
    host.callView(view, "scrollToIndex", 0, 0.0, false)
    idle()
    // The last row on screen and its top, taken while the list is at its very top.
    val (key, top) = shown().last()
    host.callView(view, "scrollToOffset", 150.0, false)
    // An offset of 150 moves every row up by exactly 150 and is reported back as 150.
    assertEquals(top - 150, row(key).top)
    assertEquals(150f, state()["offset"])
    val fromTop = shown()
    host.callView(view, "scrollToEnd", false)
    idle()
    assertEquals(0f, state()["fromEnd"])
    // The offset reported at the end, with fromEnd 0.
    val end = state()["offset"] as Float
    host.callView(view, "scrollToOffset", 150.0, false)
    // Going back to 150 from the end restores the very same row positions, so the offset counts
    // from the content's top whichever way the list was moved.
    assertEquals(fromTop, shown())
    assertEquals(150f, state()["offset"])
    host.callView(view, "scrollToOffset", end.toDouble(), false)
    // Setting the end offset again reports it together with fromEnd 0.
    assertEquals(mapOf("offset" to end, "fromEnd" to 0f), state())
  }

  @Test
  fun removalsSettleTheirPromiseOnceTheRowIsGone() {
    val files = listOf(mapOf("index" to 0, "type" to "file", "name" to "a.pdf"), mapOf("index" to 1, "type" to "file", "name" to "b.pdf"))
    show("a" to payload("a"), "m" to payload("m", "media" to files), "c" to payload("c"))
    // The returned promise stays unsettled while the removal animates and settles within 400 ms,
    // by which time row "a" is gone.
    val removal = host.callView(view, "animateRemoval", "a", true)
    assertFalse(removal.settled)
    idle(400)
    assertTrue(removal.settled)
    assertEquals(listOf("m", "c"), rows().map { it.rowKey })
    // Removing attachment 1 of "m" leaves only the first file block.
    val attachment = host.callView(view, "animateAttachmentRemoval", "m", 1, true)
    assertFalse(attachment.settled)
    idle(400)
    assertTrue(attachment.settled)
    assertEquals(listOf("a.pdf"), row("m").geometry!!.blocks.filter { it.type == "file" }.map { it.text })
    // An unknown row has nothing to animate.
    assertTrue(host.callView(view, "animateRemoval", "zz", true).settled)
  }

  @Test
  fun downloadsAndAudioShowOnTheirRows() {
    show("f" to payload("", "media" to listOf(mapOf("index" to 0, "type" to "file", "name" to "a.pdf", "uri" to "u1"))),
      "v" to payload("", "media" to listOf(mapOf("index" to 0, "type" to "voice", "duration" to 10, "uri" to "u2"))))
    // No progress ring is drawn before any download.
    assertEquals(0, drawn(row("f")).arcPaintHistoryCount)
    // Updates are matched to rows by uri: u1 reaches the file row and u2 the voice row, whose
    // audio JSON keeps the position.
    host.callView(view, "updateDownload", mapOf("uri" to "u1", "active" to true, "progress" to 0.5))
    host.callView(view, "updateAudio", mapOf("uri" to "u2", "playing" to true, "position" to 5000.0, "duration" to 10000.0))
    // The file's progress ring, and the voice message's position.
    assertEquals(1, drawn(row("f")).arcPaintHistoryCount)
    assertEquals(5000.0, row("v").audio.optDouble("position"), 0.0)
  }

  @Test
  fun gesturesOnARowArriveAsActions() {
    show("a", "b")
    val b = row("b")
    val bubble = b.geometry!!.bubble
    // Holds the time of the last ACTION_DOWN, so the later events of a gesture share its down
    // time.
    var down = 0L
    fun touch(action: Int, x: Float, y: Float = bubble.centerY()) {
      if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis()
      b.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    }
    // Five gestures on row "b": a tap at x = 5, outside the bubble, reports dismissKeyboard, and a
    // press held for 700 ms reports menu.
    touch(MotionEvent.ACTION_DOWN, 5f); touch(MotionEvent.ACTION_UP, 5f); idle(400)
    touch(MotionEvent.ACTION_DOWN, bubble.centerX()); idle(700); touch(MotionEvent.ACTION_UP, bubble.centerX()); idle(400)
    // A 70 px drag to the left reports reply; the two taps 100 ms apart then report a single
    // quickReaction.
    touch(MotionEvent.ACTION_DOWN, bubble.centerX()); touch(MotionEvent.ACTION_MOVE, bubble.centerX() - 70); touch(MotionEvent.ACTION_UP, bubble.centerX() - 70); idle(400)
    touch(MotionEvent.ACTION_DOWN, bubble.centerX()); touch(MotionEvent.ACTION_UP, bubble.centerX()); idle(100)
    touch(MotionEvent.ACTION_DOWN, bubble.centerX()); touch(MotionEvent.ACTION_UP, bubble.centerX()); idle(400)
    val actions = events("onAction")
    assertEquals(listOf("dismissKeyboard", "menu", "reply", "quickReaction"), actions.map { it!!["action"] })
    assertTrue(actions.all { it!!["key"] == "b" })
    // The menu action's frame carries the bubble's width.
    assertEquals(bubble.width(), (actions[1]!!["frame"] as Map<*, *>)["width"])
  }

  @Test
  fun highlightedKeyPulsesItsRow() {
    show("a", "b")
    // The number of paths drawn with no highlight, as the baseline for both rows.
    val still = drawn(row("b")).pathPaintHistoryCount
    host.setProp(view, "highlightedKey", "b")
    // The accent tint is one more path over the bubble while the pulse lasts.
    assertEquals(listOf(still + 1, still), at(220) { listOf(drawn(row("b")), drawn(row("a"))).map { it.pathPaintHistoryCount } })
    assertEquals(still, drawn(row("b")).pathPaintHistoryCount)
  }

  @Test
  fun selectionModeShowsCheckboxesAndTheSelectedRows() {
    show("a", "b")
    // With selection active every row shows its checkbox, while only the keys in the selection are
    // marked selected.
    host.setProp(view, "selectionActive", true)
    host.setProp(view, "selection", listOf("b"))
    assertTrue(rows().all { it.selecting })
    assertEquals(listOf(false, true), rows().map { it.messageSelected })
  }

  /**
   * Reads a private field of the video by reflection.
   */
  private fun field(video: InlineVideo, name: String) = InlineVideo::class.java.getDeclaredField(name).apply { isAccessible = true }.get(video)

  @Test
  fun anInlineVideoPlaysWhilePlaybackIsEnabled() {
    show("v" to payload("", "media" to listOf(mapOf("index" to 0, "type" to "video", "uri" to "u", "autoplay" to true))))
    // Naming the row in rowKeys together with a local file puts an InlineVideo into that row as
    // its first child.
    host.callView(view, "updateDownload", mapOf("uri" to "u", "playing" to true, "localUri" to "file:///v.mp4", "rowKeys" to listOf("v")))
    val video = row("v").getChildAt(0) as InlineVideo
    assertEquals(false, field(video, "paused"))
    // Turning playback off pauses a playing video at once.
    host.setProp(view, "playbackEnabled", false)
    assertEquals(true, field(video, "paused"))
  }

  @Test
  fun anExpandedVideoNoteFloatsAndReturns() {
    val note = mapOf("index" to 0, "type" to "video_note", "uri" to "n", "autoplay" to true, "expanded" to true)
    // Six text rows come before the video note, so scrolling can push the note off the list.
    show(*Array(6) { "r$it" to payload("r$it") }, "v" to payload("", "media" to listOf(note)))
    // With video notes pinned, the playing note is marked as retained by the chat.
    host.setProp(view, "pinVideoNotes", true)
    host.callView(view, "updateDownload", mapOf("uri" to "n", "playing" to true, "localUri" to "file:///n.mp4", "rowKeys" to listOf("v")))
    val video = row("v").getChildAt(0) as InlineVideo
    assertTrue(video.retainedByChat)
    // The note's middle leaves the list while the row still shows.
    list.scrollBy(0, -(row("v").height / 2 + 10))
    // The same InlineVideo object now sits in a FloatingVideoNote added as the frame's second
    // child.
    val floating = frame.getChildAt(1) as FloatingVideoNote
    assertSame(video, floating.video)
    idle()
    floating.performClick()
    idle()
    floating.performClick()
    idle()
    // After the two clicks the floating view is gone and the video is back inside its row.
    assertEquals(1, frame.childCount)
    assertSame(row("v"), video.parent)
    // Switching the active note off releases the video's player.
    host.setProp(view, "activeVideoNote", false)
    assertEquals(null, field(video, "player"))
  }

  @Test
  fun aRunMovingApartDrawsItsAvatarOnce() {
    val ann = listOf("a", "b", "c").map { it to payload(it, "sender" to "Ann") }.toTypedArray()
    // With only two of Ann's messages shown, the list draws no avatar of its own.
    show(*ann.copyOfRange(0, 2))
    // The 28 dp avatar bitmaps that the list draws over its rows.
    fun avatars() = Regex("Bitmap \\(28 x 28\\)").findAll(shadowOf(Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)).also(list::draw)).description).count()
    assertEquals(0, avatars())
    // Adding the third message without settling lets the rows' move be sampled mid-animation.
    show(*ann, settle = false)
    // While the rows move up for the new one, the run's own avatars give way to one drawn by the list.
    assertEquals(1 to listOf(false, false, false), at(100) { avatars() to rows().map { it.runAvatarVisible } })
    assertEquals(0 to listOf(true, true, true), avatars() to rows().map { it.runAvatarVisible })
  }

  @Test
  fun aSentMessageFliesIntoPlaceOnce() {
    show("a")
    // Describes the sent message's starting box and scroll for row "s".
    val outgoing = mapOf("key" to "s", "x" to 10.0, "y" to 560.0, "width" to 300.0, "height" to 36.0, "scroll" to 0.0)
    show("a", "s", extra = mapOf("outgoing" to outgoing), settle = false)
    // Its own bubble stays hidden until the copy lands.
    assertTrue(at(100) { row("s").menuHidden })
    assertFalse(row("s").menuHidden)
    // A later model that still carries the same outgoing entry does not hide "s" again, so the
    // flight plays only once.
    show("a", "s", "t", extra = mapOf("outgoing" to outgoing), settle = false)
    assertFalse(at(100) { row("s").menuHidden })
  }
}
