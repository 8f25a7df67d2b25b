package expo.modules.nechatlist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.Executors

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Only the first row's top inset and the last row's bottom inset take part in the comparison
fun sameRowInsets(
  oldPosition: Int,
  newPosition: Int,
  oldLast: Int,
  newLast: Int,
  oldTop: Float,
  newTop: Float,
  oldBottom: Float,
  newBottom: Float,
): Boolean = (if (oldPosition == 0) oldTop else 0f) == (if (newPosition == 0) newTop else 0f) &&
  (if (oldPosition == oldLast) oldBottom else 0f) == (if (newPosition == newLast) newBottom else 0f)

/**
 * The chat: a RecyclerView whose rows are MessageCanvas, laid out from the `model` prop on a
 * background thread. Lengths are in dp; rect positions are window coordinates.
 *
 * Model:
 * - `rows`: `[{ "key": "m1", "payload": "<MessageLayout JSON>" }, ...]`, top to bottom;
 * - `width`: the row width the layouts are built for; `appearance`: the Palette JSON of every row;
 * - `topInset`, `bottomInset`: space above the first row and below the last;
 * - `focus` (optional): `{ "command": 1, "key": "m1", "position": 0.5 }`. A command number not
 *   seen before scrolls that row to the position (0 top, 1 bottom of the visible part);
 * - `outgoing` (optional): `{ "key": "m9", "x": 8, "y": 700, "width": 300, "height": 40, "scroll": 0 }`.
 *   That row, just sent, flies in once from the composer's rect, its text scrolled by `scroll`.
 *
 * Events:
 * - `onAction`: `{ key, action, value, frame }`, frame being the bubble's `{ x, y, width, height }`;
 * - `onState`: `{ offset, fromEnd }` on scroll, how far the list's top lies below the content's top
 *   and its bottom above the content's end, insets included (`scrollToOffset` takes the same
 *   offset); `{ focusCommand, focusKey }` once a focus settles (command -1 for scrollToIndex and
 *   scrollToEnd);
 * - `onMenuVisibility`: `{ key }` as soon as `hiddenKey` is set, once the rows are refreshed.
 */
class NativeChatList(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  companion object {
    // One thread builds the layouts of every list.
    private val layoutThread = Executors.newSingleThreadExecutor()
  }

  private val onState by EventDispatcher()
  private val onAction by EventDispatcher()
  private val onMenuVisibility by EventDispatcher()
  private val density = resources.displayMetrics.density
  private val main = Handler(Looper.getMainLooper())
  // Floating notes are placed by x and y, which only a FrameLayout honours.
  private val frame = FrameLayout(context)
  private val list = RecyclerView(context)
  private val adapter = Rows()
  private val preparation = LatestPreparation(layoutThread)
  // Only preparation jobs touch this, one at a time.
  private var prepared = emptyMap<String, MessageLayout>()
  private var rows = emptyList<ChatRow>()
  private var topInset = 0f
  private var bottomInset = 0f
  private var audio = JSONObject()
  private var focusCommand: Int? = null
  // The row a focus request has still to settle; a newer request replaces it.
  private var focusKey = ""
  private var pendingFocus: (() -> Unit)? = null
  private var noteVideo: InlineVideo? = null
  private var noteKey = ""
  private var noteUri = ""
  private var floating: FloatingVideoNote? = null
  private var flight: OutgoingFlightView? = null
  private var flownKey = ""
  private var flyingKey = ""
  // While the item animator moves rows apart, the list draws each run's avatar itself: the
  // bitmaps rendered so far, by layout; null at rest.
  private var runAvatars: HashMap<MessageLayout, Bitmap?>? = null

  internal var model = JSONObject()
    set(value) {
      field = value
      prepare(value)
    }
  internal var stickyBottomInset = 0f
  internal var scrollingEnabled = true
  internal var highlightedKey = ""
  internal var playbackEnabled = true
  internal var pinVideoNotes = false
  internal var hiddenKey = ""
  internal var selectionActive = false
  internal var selectedKeys = emptySet<String>()
  internal val downloads = HashMap<String, JSONObject>()

  override val shouldUseAndroidLayout = true

  init {
    list.layoutManager = ChatLayoutManager(context, this).apply {
      // A chat opens at its newest rows, at the bottom.
      stackFromEnd = true
    }
    list.adapter = adapter
    // A changed row is rebound on its own canvas, which animates the change itself.
    (list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(view: RecyclerView, state: Int) {
        canvases().forEach { it.setMoving(state != RecyclerView.SCROLL_STATE_IDLE) }
        if (state == RecyclerView.SCROLL_STATE_IDLE) pendingFocus?.also { pendingFocus = null }?.invoke()
      }

      override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        placeRunAvatars()
        floatNote()
        val offset = contentOffset()
        val fromEnd = rows.indices.sumOf(::rowHeight) - list.height - offset
        onState(mapOf("offset" to offset / density, "fromEnd" to fromEnd / density))
      }
    })
    list.addItemDecoration(object : RecyclerView.ItemDecoration() {
      // The list redraws its decorations on every frame while the item animator runs.
      override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val animator = list.itemAnimator ?: return
        if (runAvatars == null && animator.isRunning) {
          runAvatars = HashMap()
          animator.isRunning { runAvatars = null; placeRunAvatars() }
        }
        if (runAvatars != null) placeRunAvatars(canvas)
      }
    })
    // A row that leaves while the list draws its avatar, for example one removed, shows its own again.
    list.addRecyclerListener { (it.itemView as MessageCanvas).runAvatarVisible = true }
    frame.addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  private fun prepare(model: JSONObject) = preparation.submit {
    val width = model.optDouble("width").toFloat()
    val appearance = model.optString("appearance")
    val palette = Palette(appearance)
    val next = objects(model, "rows").map { item ->
      val key = item.optString("key")
      val payload = item.optString("payload")
      // An unchanged row keeps its MessageLayout: rows are compared by layout identity, and a
      // canvas given a new one reloads its media.
      val layout = prepared[key]?.takeIf { it.payload == payload && it.width == width && it.palette.json == appearance }
        ?: MessageLayout(payload, width, palette)
      ChatRow(key, layout)
    }
    prepared = next.associate { it.key to it.layout }
    main.post { show(next, model) }
  }

  private fun show(next: List<ChatRow>, model: JSONObject) {
    val top = model.optDouble("topInset", 0.0).toFloat()
    val bottom = model.optDouble("bottomInset", 0.0).toFloat()
    val diff = DiffUtil.calculateDiff(RowDiffCallback(rows, next, topInset, top, bottomInset, bottom))
    rows = next
    topInset = top
    bottomInset = bottom
    diff.dispatchUpdatesTo(adapter)
    model.optJSONObject("focus")?.takeIf { it.optInt("command") != focusCommand }?.let {
      focusCommand = it.optInt("command")
      focus(it.optInt("command"), it.optString("key"), it.optDouble("position", 0.0), true)
    }
    model.optJSONObject("outgoing")?.let(::fly)
  }

  internal fun refreshVisible() = canvases().forEach(::refresh)

  private fun refresh(canvas: MessageCanvas) {
    val key = canvas.rowKey
    canvas.downloads = downloads
    canvas.audio = audio
    canvas.stickyBottomInset = stickyBottomInset
    canvas.selecting = selectionActive
    canvas.messageSelected = key in selectedKeys
    // The bubble is shown elsewhere meanwhile: by the menu's copy, or by the copy flying in.
    canvas.menuHidden = key == hiddenKey || key == flyingKey
    canvas.highlight(key == highlightedKey)
    canvas.setMoving(list.scrollState != RecyclerView.SCROLL_STATE_IDLE)
    canvas.setPlaybackEnabled(playbackEnabled)
    canvas.invalidate()
  }

  private fun canvases() = (0 until list.childCount).map { list.getChildAt(it) as MessageCanvas }

  private fun canvasFor(key: String) = canvases().firstOrNull { it.rowKey == key }

  internal fun confirmMenuVisibility(key: String) {
    onMenuVisibility(mapOf("key" to key))
  }

  internal fun fadeSource(key: String) {
    // The row fades back in, as when a copy of it hands its place back.
    val row = canvasFor(key) ?: return
    row.alpha = 0f
    row.animate().alpha(1f).setDuration(180).start()
  }

  internal fun updateAudio(state: Map<String, Any>) {
    // One voice message plays at a time; each row matches it by uri.
    audio = JSONObject(state)
    refreshVisible()
  }

  // A row's height in pixels, as its canvas measures it: its layout with the list's edge insets.
  private fun rowHeight(index: Int) =
    ceil((rows[index].layout.height + (if (index == 0) topInset else 0f) + (if (index == rows.lastIndex) bottomInset else 0f)) * density).toInt()

  // How far the list's top lies below the content's, in pixels: the rows above the first one laid
  // out, less the part of it above the list. Rows animating out are not counted.
  private fun contentOffset(): Int {
    val manager = list.layoutManager ?: return 0
    val first = manager.getChildAt(0) ?: return 0
    return (0 until manager.getPosition(first)).sumOf(::rowHeight) - first.top
  }

  internal fun seekOffset(offset: Double, animated: Boolean) {
    val dy = (offset * density).roundToInt() - contentOffset()
    if (animated) list.smoothScrollBy(0, dy) else list.scrollBy(0, dy)
  }

  internal fun seekIndex(index: Int, position: Double, animated: Boolean) {
    rows.getOrNull(index)?.let { focus(-1, it.key, position, animated) }
  }

  internal fun scrollToEnd(animated: Boolean) = seekIndex(rows.lastIndex, 1.0, animated)

  private fun focus(command: Int, key: String, position: Double, animated: Boolean) {
    val index = rows.indexOfFirst { it.key == key }
    if (index < 0) return
    focusKey = key
    pendingFocus = null
    if (!animated) return settleFocus(command, key, position, 0)
    list.layoutManager?.startSmoothScroll(FocusScroller(context, this, command, key, position).apply { targetPosition = index })
  }

  internal fun settleFocus(command: Int, focusKey: String, position: Double, attempt: Int) {
    if (focusKey != this.focusKey) return
    // Only a list at rest settles, for example after the scroller's last correction.
    if (list.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
      pendingFocus = { settleFocus(command, focusKey, position, attempt) }
      return
    }
    val index = rows.indexOfFirst { it.key == focusKey }
    val row = list.layoutManager?.findViewByPosition(index)
    if (row == null) {
      // The row is brought in first, then settled once the list has laid it out.
      if (index >= 0 && attempt < 3) {
        list.scrollToPosition(index)
        list.post { settleFocus(command, focusKey, position, attempt + 1) }
      }
      return
    }
    list.scrollBy(0, row.top - focusTop(row.height, position))
    this.focusKey = ""
    onState(mapOf("focusCommand" to command, "focusKey" to focusKey))
  }

  internal fun focusTop(height: Int, position: Double): Int =
    ((list.height - stickyBottomInset * density - height) * position).roundToInt()

  internal fun removeAnimated(key: String, animated: Boolean, done: () -> Unit, index: Int = -1) {
    val position = rows.indexOfFirst { it.key == key }
    if (position < 0) return done()
    val row = canvasFor(key)
    val old = rows[position].layout
    if (index >= 0) {
      // One attachment goes: the row is laid out again without it and resizes from the old layout.
      val data = JSONObject(old.payload)
      data.put("media", JSONArray(objects(data, "media").filter { it.optInt("index") != index }))
      val layout = MessageLayout(data.toString(), old.width, old.palette)
      rows = rows.toMutableList().also { it[position] = ChatRow(key, layout) }
      if (row != null) row.bind(key, layout, row.topInset, row.bottomInset)
      adapter.notifyItemChanged(position)
      if (!animated || row == null) return done()
      tween(280, { row.setResizeFrame(old, it) }) { row.finishResize(); done() }
      return
    }
    rows = rows.filterIndexed { i, _ -> i != position }
    if (!animated || row == null) {
      adapter.notifyItemRemoved(position)
      return done()
    }
    // A snapshot fades in the row's place, since its canvas may be reused at once.
    val snapshot = Bitmap.createBitmap(row.width.coerceAtLeast(1), row.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    row.drawForRemoval(Canvas(snapshot))
    val image = BitmapDrawable(resources, snapshot).apply { setBounds(row.left, row.top, row.right, row.bottom) }
    list.overlay.add(image)
    adapter.notifyItemRemoved(position)
    tween(220, { image.alpha = (255 * (1 - it)).toInt() }) { list.overlay.remove(image); done() }
  }

  private fun tween(duration: Long, step: (Float) -> Unit, end: () -> Unit) = ValueAnimator.ofFloat(0f, 1f).apply {
    this.duration = duration
    addUpdateListener { step(it.animatedValue as Float) }
    addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) = end()
    })
    start()
  }

  private fun send(key: String, action: String, value: String) {
    val row = canvasFor(key)
    val bubble = row?.geometry?.let { inWindow(row, it.bubble) }
    val bounds = bubble?.let { mapOf("x" to it.left / density, "y" to it.top / density, "width" to it.width() / density, "height" to it.height() / density) }
    onAction(mapOf("key" to key, "action" to action, "value" to value, "frame" to bounds))
  }

  // A rect in a row's dp, in window pixels.
  private fun inWindow(row: MessageCanvas, rect: RectF): RectF {
    val at = IntArray(2).also(row::getLocationInWindow)
    return RectF(
      at[0] + rect.left * density, at[1] + (row.topInset + rect.top) * density,
      at[0] + rect.right * density, at[1] + (row.topInset + rect.bottom) * density,
    )
  }

  // Consecutive rows of one sender share one avatar, kept above the visible bottom. Each row draws
  // it at the same place, so it crosses the rows' edges in one piece; while rows move apart, the
  // list draws it on the given canvas instead.
  private fun placeRunAvatars(canvas: Canvas? = null) {
    val visible = canvases().sortedWith(CanvasTopComparator())
    var start = 0
    while (start < visible.size) {
      val sender = runSender(visible[start])
      var end = start + 1
      while (sender != null && end < visible.size && runSender(visible[end]) == sender) end++
      val run = visible.subList(start, end)
      // In list pixels: the 28 dp avatar stays within the run's bubbles and 6 dp above what the
      // sticky bottom inset covers.
      val y = if (run.size < 2) null else max(
        listY(run.first(), run.first().geometry!!.bubble.top),
        min(listY(run.last(), run.last().geometry!!.bubble.bottom), list.height - (stickyBottomInset + 6) * density) - 28 * density,
      )
      run.forEach {
        it.runAvatarY = y?.let { value -> (value - it.top - it.translationY) / density - it.topInset }
        it.runAvatarVisible = runAvatars == null || y == null
        if (sender != null) it.invalidate()
      }
      // The avatar is the last row's, whose bubble it rests beside.
      val owner = run.last()
      val layout = owner.geometry
      if (canvas != null && y != null && layout != null) runAvatars?.getOrPut(layout, owner::renderRunAvatar)?.let {
        canvas.drawBitmap(it, owner.left + owner.translationX + layout.blocks.first { block -> block.type == "avatar" && block.action == "profile" }.rect.left * density, y, null)
      }
      start = end
    }
  }

  private fun listY(row: MessageCanvas, y: Float) = row.top + row.translationY + (row.topInset + y) * density

  private fun runSender(row: MessageCanvas) = row.geometry
    ?.takeIf { layout -> layout.blocks.any { it.type == "avatar" && it.action == "profile" } }?.data?.optString("sender")

  internal fun expandedVideo(key: String, uri: String, headers: Map<String, String>): InlineVideo {
    noteVideo?.let { if (key == noteKey && uri == noteUri) return it }
    releaseNote()
    val video = InlineVideo(context, uri, headers)
    // The chat owns the player, so it outlives the row's canvas and can float.
    video.retainedByChat = true
    // Rows only listen to players of their own, so the end of this one is reported here.
    val block = rows.firstOrNull { it.key == key }?.layout?.blocks?.firstOrNull { it.type == "video_note" }
    video.onEnded = { send(key, "noteEnded", block?.value.orEmpty()) }
    noteVideo = video
    noteKey = key
    noteUri = uri
    return video
  }

  // With pinVideoNotes, an expanded note whose middle scrolls out of the list floats in the top
  // corner and plays on; tapping it twice brings it back.
  private fun floatNote() {
    val video = noteVideo ?: return
    val row = video.parent as? MessageCanvas ?: return
    val from = noteRect(row) ?: return
    if (!pinVideoNotes || from.centerY() in 0f..list.height.toFloat()) return
    row.detachExpandedForFloating()
    val size = 120 * density
    val note = FloatingVideoNote(context, video)
    note.onReturn = { returnNote(note) }
    floating = note
    frame.addView(note)
    note.arrive(from, RectF(frame.width - size - 8 * density, 8 * density, frame.width - 8 * density, size + 8 * density))
    row.invalidate()
  }

  private fun returnNote(note: FloatingVideoNote) {
    // The row comes to the middle first, so the note lands in it and stays there.
    seekIndex(rows.indexOfFirst { it.key == noteKey }, 0.5, false)
    note.leave(canvasFor(noteKey)?.let(::noteRect)) {
      if (floating === note) floating = null
      refreshVisible()
    }
  }

  // Where a row shows its video note, in the frame's pixels.
  private fun noteRect(row: MessageCanvas) = row.geometry?.blocks?.firstOrNull { it.type == "video_note" }?.let { block ->
    inWindow(row, block.rect).apply {
      val at = IntArray(2).also(frame::getLocationInWindow)
      offset(-at[0].toFloat(), -at[1].toFloat())
    }
  }

  internal fun clearVideoNote() {
    // A floating note fades out by itself; the player goes at once.
    floating?.leave(null) {}
    floating = null
    releaseNote()
    refreshVisible()
  }

  private fun releaseNote() {
    floating?.let(frame::removeView)
    floating = null
    noteVideo?.releasePlayer()
    noteVideo = null
    noteKey = ""
    noteUri = ""
  }

  // A just-sent row flies in once from the composer; its own bubble stays hidden until the copy lands.
  private fun fly(outgoing: JSONObject) {
    val key = outgoing.optString("key")
    val message = rows.firstOrNull { it.key == key }?.layout ?: return
    val host = rootView as? ViewGroup ?: return
    if (key == flownKey) return
    flownKey = key
    land()
    fun px(name: String) = outgoing.optDouble(name, 0.0).toFloat() * density
    val view = OutgoingFlightView(context, message, RectF(px("x"), px("y"), px("x") + px("width"), px("y") + px("height")), outgoing.optDouble("scroll", 0.0).toFloat())
    flight = view
    flyingKey = key
    host.overlay.add(view)
    refreshVisible()
    view.fly({ canvasFor(key)?.let { row -> row.geometry?.let { inWindow(row, it.bubble) } } }) { land() }
  }

  // Ends the flight, on landing or early, and shows the row's own bubble again.
  private fun land() {
    val view = flight ?: return
    view.cancelFlight()
    (view.parent as? ViewGroup)?.removeView(view)
    flight = null
    flyingKey = ""
    refreshVisible()
  }

  override fun onDetachedFromWindow() {
    // The chat's own player and a flight in progress end with the view.
    releaseNote()
    land()
    super.onDetachedFromWindow()
  }

  private inner class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val canvas = MessageCanvas(context)
      canvas.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
      canvas.onAction = { action, value -> send(canvas.rowKey, action, value) }
      canvas.expandedVideo = ExpandedVideoReference(this@NativeChatList)
      // An avatar the list draws is rendered again once its image has loaded.
      canvas.onAvatarReady = { runAvatars?.remove(canvas.geometry) }
      // Only the row whose note floats leaves it out.
      canvas.isFloatingNote = { floating != null && canvas.rowKey == noteKey }
      return object : RecyclerView.ViewHolder(canvas) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val canvas = holder.itemView as MessageCanvas
      val row = rows[position]
      val previous = canvas.geometry?.takeIf { canvas.rowKey == row.key }
      canvas.bind(row.key, row.layout, if (position == 0) topInset else 0f, if (position == rows.lastIndex) bottomInset else 0f)
      // The same row laid out anew (an attachment gone, a note expanded) moves its blocks from
      // where they were.
      if (previous != null && previous !== row.layout) canvas.animateResize(previous)
      refresh(canvas)
    }
  }
}
