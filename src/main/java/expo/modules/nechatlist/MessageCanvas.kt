/*
 * Draws one chat row by hand on a Canvas from a MessageLayout's blocks, and turns touches into
 * named actions sent through onAction. bind installs a row key and layout, resets per-payload
 * state, starts bitmap and Lottie loading, and queues reaction bursts when a count rises. onDraw
 * then paints, in order, the bubble, content blocks, metadata, upload overlays, media controls and
 * the selection circle, while an optional InlineVideo child is positioned over its block. A
 * generation counter makes asynchronous results from a replaced payload get dropped. Block rects
 * are in layout units, scaled by density at draw time and shifted down by topInset.
 */
package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.util.LruCache
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Extends FrameLayout so the inline video can be added as a child and laid out over its block; all
 * other content is painted directly rather than through child views.
 */
class MessageCanvas(context: Context) : FrameLayout(context) {
  companion object {
    /**
     * Shared by every row: two worker threads parse Lottie compositions and reaction effects, so
     * at most two parses run at once across the whole list.
     */
    private val mediaExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Used to hand parsed effects back to the UI thread from the executor.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared across rows and keyed by either the raw effect uri or MediaCacheIdentity.key of a
     * sticker uri; LruCache counts entries by default, so it keeps at most 24 compositions.
     */
    private val compositionCache = LruCache<String, LottieComposition>(24)
    private var reactionOwner: WeakReference<MessageCanvas>? = null

    /**
     * Drops every cached composition, so later loads parse again; drawables that already hold a
     * composition keep drawing it.
     */
    fun trimMemory() = compositionCache.evictAll()

    /**
     * Only the first 16 uris are preloaded, each on the executor; loadEffect returns null on any
     * failure, so failed uris are simply not cached.
     */
    fun preloadReactionEffects(context: Context, uris: List<String>) = uris.take(16).forEach { uri ->
        mediaExecutor.execute {
            loadEffect(context, uri)?.let { compositionCache.put(uri, it) }
        }
    }

    /**
     * A cache hit is returned directly; otherwise the raw source is parsed, and any exception from
     * reading or parsing becomes null through runCatching. The result is not cached here, so
     * callers put it themselves.
     */
    private fun loadEffect(context: Context, uri: String): LottieComposition? = compositionCache.get(uri) ?: runCatching { StickerComposition.parse(VectorSources.raw(context, uri)) }.getOrNull()

    // Builds the burst entry for a reaction on this row, or null when the row no longer shows it.
    private fun burstEntry(
      ref: WeakReference<MessageCanvas>,
      key: String,
      overlay: ViewGroup,
      comp: LottieComposition,
      layout: MessageLayout,
      emojiKey: String,
      host: MessageCanvas
    ): ReactionEffectPool.Entry? {
      // Only while this row still shows the same message and is on screen.
      ref.get()?.takeIf { it.rowKey == key }?.takeIf { it.visibleForBurst() } ?: return null
      // Whether the row is the user's own message is passed to the pool, along with the other
      // burst settings below.
      val mine = layout.mine
      // Keys that start with "[ne:", and message effects flagged emojiEffectCustom in the data,
      // are marked as custom for the pool.
      val tgsCustom = emojiKey.startsWith("[ne:") ||
        (emojiKey == "__message" && layout.data.optBoolean("emojiEffectCustom"))
      // Message effects take the width of the first non-reaction sticker block; reactions, or a
      // message with no such sticker, fall back to 24 layout units.
      val messageStickerWidth = if (emojiKey == "__message") {
        layout.blocks.firstOrNull { it.type == "sticker" && it.action != "reaction" }?.rect?.width() ?: 24f
      } else 24f
      // Converted to pixels: a 120-unit sticker at density 2 gives an emit size of 240.
      val emitSize = messageStickerWidth * host.density
      // Built only for the "__message" key; reactions get null. The callback hides the message
      // sticker (sets hiddenEmojiKey to the row key) when called with false and shows it again
      // with true, but only while the row still shows the same key.
      val hideMessage = (emojiKey == "__message")
        .takeIf { it }?.let { { visible: Boolean ->
        ref.get()?.takeIf { it.rowKey == key }?.let { canvas ->
          canvas.hiddenEmojiKey = if (visible) null else key
          canvas.invalidate()
        }
        Unit
      } }
      // The trailing lambda is called by the pool to get the burst's current rect, so it
      // recomputes position on each call and returns null once the row is rebound, hidden, or no
      // longer has the source block.
      return ReactionEffectPool.Entry(overlay, comp, mine, tgsCustom, emitSize, hideMessage) {
        val view = ref.get()
        // A reaction is matched by its value equal to the emoji key; the message effect uses the
        // first sticker block that is not a reaction.
        val sourceBlock = view?.geometry?.blocks?.firstOrNull {
          it.type == "reaction" && it.value == emojiKey || (emojiKey == "__message" && it.type == "sticker" && it.action != "reaction")
        }
        if (view == null || view.rowKey != key || sourceBlock == null || !view.visibleForBurst()) return@Entry null
        // Both row and overlay positions are taken in screen coordinates; their difference
        // converts row-local layout positions into overlay-local pixels.
        val rowLocation = IntArray(2)
        val overlayLocation = IntArray(2)
        view.getLocationOnScreen(rowLocation)
        overlay.getLocationOnScreen(overlayLocation)
        val sourceRect = sourceBlock.rect
        // The burst square is 320 dp, capped at the overlay width minus 24 dp; at density 3 with a
        // 1080-pixel overlay that is min(960, 1008) = 960.
        val size = min(320 * host.density, overlay.width - 24 * host.density)
        // A message effect is centred on its sticker; a reaction is anchored 15 units in from the
        // left edge of its pill.
        val sourceX = if (emojiKey == "__message") sourceRect.centerX() else sourceRect.left + 15
        // Adds the row's current swipe offset so the burst moves with a swiped row, then subtracts
        // half the size to centre the square on the source point.
        val left = rowLocation[0] - overlayLocation[0] + (sourceX + view.swipe) * host.density - size / 2
        // topInset is added because block rects are measured from the content top, not from the
        // view top.
        val top = rowLocation[1] - overlayLocation[1] + (sourceRect.centerY() + view.topInset) * host.density - size / 2
        RectF(left, top, left + size, top + size)
      }
    }
  }
  /**
   * Pixels per layout unit; every block rect and touch coordinate is converted with it.
   */
  private val density = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * StaticLayout cache keyed by block copies that carry rect, text, size, weight, line limit and
   * colour; bind clears it whenever the payload is replaced.
   */
  private val texts = HashMap<Block, StaticLayout>()
  /**
   * Decoded images per block; for animated stickers it holds the static fallback only until the
   * Lottie drawable has fully faded in.
   */
  private val bitmaps = HashMap<Block, Bitmap>()
  /**
   * Every Glide target started by loadMedia, kept so releaseMedia can clear each request.
   */
  private val targets = ArrayList<CustomTarget<Bitmap>>()
  /**
   * Lottie drawables per block, each with this view as callback; their frames are set by hand in
   * drawBlockContent rather than by running the drawable's own animation.
   */
  private val animations = HashMap<Block, LottieDrawable>()

  /**
   * Identifies the message currently shown; async callbacks compare it with the key they captured
   * so they never write into a row that now shows another message.
   */
  var rowKey = ""
    private set
  /**
   * Sticker uris whose current cycle runs at double speed and restarts from frame zero once it
   * ends.
   */
  private val queuedEmojiReplay = HashSet<String>()
  var geometry: MessageLayout? = null
    private set
  /**
   * Horizontal drag offset in layout units, kept between -85 and 0 by onTouchEvent and animated
   * back to 0 on release.
   */
  private var swipe = 0f
  @Volatile
  private var generation = 0
  /**
   * Row opacity during a highlight pulse, going from 1 down to 0.4 and back.
   */
  private var pulseValue = 1f
  var audio = JSONObject()
  var downloads: Map<String, JSONObject> = emptyMap()
  var topInset = 0f
  var bottomInset = 0f
  var stickyBottomInset = 0f
  /**
   * Added to the bubble bottom during a resize: old height minus new height, shrinking to 0 as
   * progress reaches 1.
   */
  private var heightDelta = 0f
  /**
   * Together with vertical, locks the drag direction once the finger moves more than 8 units; both
   * reset on every ACTION_DOWN.
   */
  private var horizontal = false
  private var vertical = false
  private var downX = 0f
  private var downY = 0f
  /**
   * Play-once progress in milliseconds keyed by uri, so it survives drawable re-creation when the
   * same row is rebound with keepRuntime.
   */
  private val onceElapsed = HashMap<String, Long>()
  /**
   * Loop progress in milliseconds per block, advanced on each draw.
   */
  private val animationElapsed = HashMap<Block, Long>()
  /**
   * Uptime of the last animation frame per block, used to measure the time between draws.
   */
  private val animationTick = HashMap<Block, Long>()
  /**
   * Uptime at which each Lottie drawable was attached; drives the 160 ms cross-fade from bitmap to
   * animation.
   */
  private val animationStarted = HashMap<Block, Long>()
  /**
   * Time of the last Lottie-driven repaint, used by invalidateDrawable to throttle repaints to the
   * frame rate.
   */
  private var lastTgsPaint = 0L
  private var inlineVideo: InlineVideo? = null
  private var inlineBlock: Block? = null
  private var inlineUri = ""
  /**
   * Supplies the video view for an expanded video note, given the row key, local uri and request
   * headers.
   */
  internal var expandedVideo: ((String, String, Map<String, String>) -> InlineVideo)? = null
  private var playbackPaused = false
  /**
   * Target of the play/pause crossfade: 1 shows the pause icon, 0 the play icon; controlPause
   * animates toward it.
   */
  private var pauseTarget = 0f
  private var controlPause = 0f
  private var controlAnimator: ValueAnimator? = null
  var runAvatarY: Float? = null
  var runAvatarVisible = true
  var onAvatarReady: (() -> Unit)? = null
  private var mediaMoving = false
  private var effectView: LottieAnimationView? = null
  /**
   * Incremented by stopReactionBurst; queued and in-flight bursts capture it and abort when it no
   * longer matches.
   */
  private var effectToken = 0
  private var effectFollow: Runnable? = null
  private var effectHost: ViewGroup? = null
  private var pulse: ValueAnimator? = null
  private var resize: ValueAnimator? = null
  private var resizeFrom: MessageLayout? = null
  /**
   * 0 draws the old layout's positions, 1 the new one; animatedRect and onDraw interpolate with
   * it.
   */
  private var resizeProgress = 1f
  private var metadataAnimator: ValueAnimator? = null
  private var metadataFrom: MessageLayout? = null
  /**
   * True while some video note in the message is expanded; time, delivery and reaction blocks then
   * fade out.
   */
  private var metadataHidden = false
  private var metadataOpacity = 1f
  var messageSelected = false
  private var lastHighlight = false
  private var tintValue = 0f
  /**
   * While it equals rowKey, drawBlock skips the message sticker so a message effect can replace
   * it.
   */
  private var hiddenEmojiKey: String? = null
  /**
   * Set only during drawForRemoval, so dispatchDraw also paints a snapshot of the video frame.
   */
  private var capturingRemoval = false
  private var selectionAnimator: ValueAnimator? = null
  private var burstTask: Runnable? = null
  /**
   * Toggling animates selectionProgress over 180 ms from its current value, so reversing mid-way
   * does not jump.
   */
  var selecting = false
    set(value) {
      // Repeated assignments of the same value leave a running animation alone.
      if (field == value) return
      field = value
      selectionAnimator?.cancel()
      selectionAnimator = ValueAnimator.ofFloat(selectionProgress, if (value) 1f else 0f).apply {
        duration = 180
        addUpdateListener {
          selectionProgress = it.animatedValue as Float
          invalidate()
        }
        start()
      }
    }
  /**
   * Single outlet for every user action, called as (action name, value); names used here include
   * profile, link, mention, menu, select, reply and media.
   */
  var onAction: ((String, String) -> Unit)? = null
  /**
   * When set, its answer overrides the media items' own "floating" flags everywhere in this class.
   */
  var isFloatingNote: (() -> Boolean)? = null
  /**
   * 0 hides the selection circle; 1 draws it at full size and opacity.
   */
  private var selectionProgress = 0f
  private val uploadVisuals = HashMap<String, UploadVisual>()
  private var swipeAnimator: ValueAnimator? = null

  /**
   * onTouchEvent feeds this detector only while no drag direction is locked and the row is not
   * selecting; otherwise it receives a cancel.
   */
  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
      // Hit tests run in priority order: profile avatar, outside the bubble, selection mode, text
      // links and mentions, then the topmost actionable block.
      val layout = geometry ?: return false
      // Touch point in layout units, relative to the content top.
      val x = e.x / density
      // For example a tap at y = 300 px with density 3 and topInset 10 gives 100 - 10 = 90 layout
      // units.
      val y = e.y / density - topInset
      val avatar = layout.blocks.firstOrNull { it.type == "avatar" && it.action == "profile" }
      if (avatar != null) {
        val rect = RectF(avatar.rect)
        // Shifted by the same amount the avatar is drawn with, so the tap lands where the avatar
        // is actually shown.
        rect.offset(0f, avatarShift(layout, avatar))
        if (runAvatarVisible && rect.contains(x, y)) {
          onAction?.invoke("profile", avatar.value)
          return true
        }
      }
      // Every tap that misses the bubble dismisses the keyboard.
      if (!layout.bubble.contains(x, y)) {
        onAction?.invoke("dismissKeyboard", "")
        return true
      }
      if (selecting) {
        onAction?.invoke("select", "")
        return true
      }
      val textBlock = layout.blocks.firstOrNull { it.type == "text" && it.rect.contains(x, y) }
      if (textBlock != null) {
        // Rebuilt with the same text, width, size and formats as the drawn label so character
        // offsets line up with what is on screen.
        val text = textLayout(
          textBlock.text, textBlock.rect.width(), textBlock.size, textBlock.bold,
          formats = objects(layout.data, "textFormats")
        )
        // The line is chosen from the vertical offset within the block; the check below ignores
        // taps in the blank area to the left or right of that line.
        val line = text.getLineForVertical((y - textBlock.rect.top).toInt())
        val offsetX = x - textBlock.rect.left
        if (offsetX >= text.getLineLeft(line) && offsetX <= text.getLineRight(line)) {
          val offset = text.getOffsetForHorizontal(line, offsetX)
          // Link ranges cover start up to but not including start + length.
          val link = objects(layout.data, "textLinks").firstOrNull {
            offset >= it.optInt("start") && offset < it.optInt("start") + it.optInt("length")
          }
          if (link != null) {
            onAction?.invoke("link", link.optString("url"))
            return true
          }
          // Mentions are found in the block's raw text; the first match whose range contains the
          // tapped offset wins.
          val mention = mentionRegex.findAll(textBlock.text).firstOrNull { offset in it.range }
          if (mention != null) {
            onAction?.invoke("mention", mention.value)
            return true
          }
        }
      }
      // Topmost actionable block under the touch wins.
      val target = layout.blocks.lastOrNull {
        // lastOrNull picks the block drawn last, i.e. on top; reaction pills are not tappable
        // while metadata is hidden because they are faded out.
        it.action.isNotEmpty() && it.rect.contains(x, y) && !(metadataHidden && it.action == "reaction")
      }
      if (target != null) {
        if (target.action == "link") {
          val link = objects(layout.data, "links").firstOrNull { it.optString("url") == target.value }
          // Contact cards split their lower area, from 94 units below the card top, into two
          // buttons: the left half sends "#write", the right half "#add", matching the divider
          // drawn at top + 94.
          if (link != null && link.optBoolean("contact") && y >= target.rect.top + 94) {
            onAction?.invoke("link", target.value + if (x < target.rect.centerX()) "#write" else "#add")
            return true
          }
        }
        // Media items are matched by their index as a string against the block value.
        val media = objects(layout.data, "media").firstOrNull { it.optInt("index").toString() == target.value }
        var downloading = false
        // Tapping a video or video note while its download is active sends "media" instead of the
        // block's own action.
        if (target.type == "video" || target.type == "video_note") {
          val download = media?.optString("uri")?.let { downloads[it] }
          if (download != null && download.optBoolean("active")) downloading = true
        }
        onAction?.invoke(if (downloading) "media" else target.action, target.value)
        return true
      }
      // Taps inside the bubble that hit nothing are still consumed.
      return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
      val layout = geometry ?: return false
      // Pending or failed messages ignore double taps entirely.
      if (layout.data.optString("status") in listOf("pending", "error")) return true
      if (layout.kind == "message" && layout.bubble.contains(e.x / density, e.y / density - topInset)) {
        onAction?.invoke(if (selecting) "select" else "quickReaction", "")
      }
      return true
    }

    override fun onLongPress(e: MotionEvent) {
      val layout = geometry ?: return
      // No long press after a drag direction has been locked, nor while the highlight pulse runs.
      if (horizontal || vertical) return
      if (pulse?.isRunning == true) return
      if (layout.kind == "message" && layout.bubble.contains(e.x / density, e.y / density - topInset)) {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onAction?.invoke(if (selecting) "select" else "menu", "")
      }
    }

    // Returning true from onDown lets GestureDetector go on to report taps and long presses.
    override fun onDown(e: MotionEvent): Boolean = true
  })

  init {
    // FrameLayout skips onDraw unless this is cleared, and all message content is painted in
    // onDraw.
    setWillNotDraw(false)
    isClickable = true
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
  }

  private var controlOpacity = 1f
  private var controlTarget = 1f

  /**
   * Cancels the pending burst and follow callbacks and bumps effectToken so queued loads abandon
   * themselves, then fades any effect view out over 120 ms and removes it from its host's overlay.
   */
  private fun stopReactionBurst() {
    effectFollow?.let(::removeCallbacks)
    effectFollow = null
    effectToken += 1
    burstTask?.let(::removeCallbacks)
    burstTask = null
    val view = effectView
    val parent = effectHost
    effectView = null
    effectHost = null
    // Clears the shared owner only when it points at this row, so stopping one row never clears
    // another row's claim.
    if (reactionOwner?.get() === this) reactionOwner = null
    if (view != null) {
      view.removeAllAnimatorListeners()
      view.cancelAnimation()
      view.animate().cancel()
      view.animate().alpha(0f).setDuration(120).withEndAction { parent?.overlay?.remove(view) }.start()
    }
  }

  /**
   * A burst needs the row attached, shown, in a visible window, and more than 24 dp of it on
   * screen; at density 2 that means a visible height above 48 px.
   */
  private fun visibleForBurst(): Boolean {
    val rect = Rect()
    return isAttachedToWindow && isShown && windowVisibility == View.VISIBLE &&
      getLocalVisibleRect(rect) && rect.height() > 24 * density
  }

  /**
   * Debounced: each call replaces the pending task, which runs 120 ms later and rechecks that the
   * token, row, animateReactions flag and visibility all still hold.
   */
  private fun queueReactionBurst(emoji: String, key: String) {
    burstTask?.let(::removeCallbacks)
    val token = effectToken
    val task = Runnable {
      val current = geometry ?: return@Runnable
      if (effectToken != token || rowKey != key || !current.data.optBoolean("animateReactions") || !visibleForBurst()) return@Runnable
      // The message effect reads emojiEffectUri; a reaction reads effectUri from the reaction
      // whose text matches.
      val source = if (emoji == "__message") current.data.optString("emojiEffectUri")
      else objects(current.data, "reactions").firstOrNull { it.optString("text") == emoji }?.optString("effectUri")
      // Only uris starting with "http" are played; anything else, or a missing reaction, ends the
      // task.
      val uri = source?.takeIf { it.startsWith("http") } ?: return@Runnable
      val load = Runnable {
        val composition = loadEffect(context, uri) ?: return@Runnable
        compositionCache.put(uri, composition)
        main.post {
          if (effectToken != token || rowKey != key || !visibleForBurst()) return@post
          (rootView as? ViewGroup)?.let { host ->
            val owner = WeakReference(this)
            // Keyed by row and emoji, and the row is held weakly so the pool never keeps a
            // recycled view alive; the factory returns null once the view is gone.
            ReactionEffectPool.enqueue("$key:$emoji") {
              val canvas = owner.get() ?: return@enqueue null
              burstEntry(owner, key, host, composition, current, emoji, canvas)
            }
          }
        }
      }
      // A cached composition is used right away on the main thread; otherwise loading moves to the
      // executor and the result is posted back.
      if (compositionCache[uri] != null) load.run() else mediaExecutor.execute(load)
    }
    burstTask = task
    postDelayed(task, 120)
  }

  /**
   * The strongest alpha among all upload visuals, 0 when there are none; it gates both the overlay
   * and the extra badge pass.
   */
  private val uploadAlpha: Float get() = uploadVisuals.values.maxOfOrNull { it.alpha } ?: 0f

  fun setPlaybackEnabled(enabled: Boolean) {
    playbackPaused = !enabled
    updatePlayback()
  }

  /**
   * Cancels every fade before dropping the visuals, so no animator keeps updating a discarded
   * entry.
   */
  private fun clearUploads() {
    uploadVisuals.values.forEach { it.animator?.cancel() }
    uploadVisuals.clear()
  }

  /**
   * Keeps one fading visual per media uri: visuals whose uri left the media list fade to 0 and
   * stay in the map, and each listed item animates alpha toward shown or hidden and progress
   * toward the reported upload fraction.
   */
  private fun updateUpload() {
    val nextMedia = geometry?.data?.objects("media").orEmpty()
    val nextKeys = nextMedia.map { it.optString("uri") }.toSet()
    // Only visuals still shown are faded, so a second update does not restart a fade that is
    // already running or finished.
    val removed = uploadVisuals.filterKeys { it !in nextKeys }.values.filter { it.shown }
    removed.forEach { visual ->
      visual.shown = false
      visual.animator?.cancel()
      visual.animator = ValueAnimator.ofFloat(visual.alpha, 0f).apply {
        duration = 180
        addUpdateListener {
          visual.alpha = it.animatedValue as Float
          invalidate()
        }
        start()
      }
    }
    nextMedia.forEach { item ->
      val uri = item.optString("uri")
      val download = downloads[uri]
      val uploading = download?.optBoolean("uploading") == true
      // Media that is not uploading and never had a visual needs no overlay.
      if (!uploading && !uploadVisuals.containsKey(uri)) return@forEach
      val progress = download?.optDouble("uploadProgress", 0.0)?.toFloat() ?: 0f
      // Index is kept so drawUpload can still find the visual by block value when the uri lookup
      // fails.
      val visual = uploadVisuals.getOrPut(uri) { UploadVisual(item.optInt("index")) }
      // The initial target of -1 guarantees the first update animates; later updates animate only
      // when the shown flag or progress changes.
      if (uploading != visual.shown || progress != visual.target) {
        val fromAlpha = visual.alpha
        val fromProgress = visual.progress
        visual.shown = uploading
        visual.target = progress
        visual.animator?.cancel()
        // Both alpha and progress move from their current values to the new ones over the same 180
        // ms; for example progress 0.4 heading to 0.7 reads 0.55 at fraction 0.5.
        visual.animator = ValueAnimator.ofFloat(0f, 1f).apply {
          duration = 180
          interpolator = DecelerateInterpolator()
          addUpdateListener {
            val fraction = it.animatedValue as Float
            visual.alpha = fromAlpha + ((if (uploading) 1f else 0f) - fromAlpha) * fraction
            visual.progress = fromProgress + (progress - fromProgress) * fraction
            invalidate()
          }
          start()
        }
      }
    }
  }

  /**
   * Draws a dimmed panel with a progress ring and percentage over every media block that has an
   * upload visual.
   */
  private fun drawUpload(c: Canvas, layout: MessageLayout) {
    if (uploadAlpha <= 0f) return
    val blocks = layout.blocks.filter { it.type in listOf("image", "video", "video_note", "file", "voice") }
    blocks.forEach { block ->
      val media = layout.data.objects("media").firstOrNull { it.optInt("index").toString() == block.value }
      // Looks up the visual by media uri first, then by matching index; blocks with neither are
      // skipped.
      val visual = media?.optString("uri")?.let(uploadVisuals::get) ?: uploadVisuals.values.firstOrNull { it.index.toString() == block.value } ?: return@forEach
      val rect = animatedRect(block)
      // The whole overlay of one block is drawn into a layer at the visual's alpha, so panel, ring
      // and text fade together.
      val save = c.saveLayerAlpha(null, (visual.alpha * 255).toInt())
      paint.color = alphaColor(layout.palette.background, 0.65f)
      // Video notes get a fully rounded panel to match their circular shape; other media use
      // 12-unit corners.
      c.drawRoundRect(rect, if (block.type == "video_note") rect.width() / 2 else 12f, if (block.type == "video_note") rect.height() / 2 else 12f, paint)
      paint.color = layout.palette.text
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 2.5f
      // Ring radius is half the shorter side minus 9, clamped to 8..24; a 200 x 120 block gives
      // (120 - 18) / 2 = 51, clamped to 24.
      val radius = max(8f, min(24f, (min(rect.width(), rect.height()) - 18f) / 2))
      // The sweep never drops below 8 degrees, so a visible arc appears even at 0 percent.
      c.drawArc(RectF(rect.centerX() - radius, rect.centerY() - radius, rect.centerX() + radius, rect.centerY() + radius), -90f, max(8f, 360 * visual.progress), false, paint)
      paint.style = Paint.Style.FILL
      paint.textSize = 12f
      paint.textAlign = Paint.Align.CENTER
      c.drawText("${(visual.progress * 100).toInt()}%", rect.centerX(), rect.centerY() + 4, paint)
      // The paint is shared by all drawing, so alignment is put back to LEFT before the next
      // block.
      paint.textAlign = Paint.Align.LEFT
      c.restoreToCount(save)
    }
  }

  /**
   * Decides whether this row should own a playing inline video and creates, reuses or removes the
   * player accordingly; upload visuals are refreshed first on every call.
   */
  fun updatePlayback() {
    updateUpload()
    // Floating video notes never get an inline player in this row.
    val floating = isFloatingNote?.invoke() ?: geometry?.data?.let { objects(it, "media") }?.any { it.optBoolean("floating") } == true
    if (floating) {
      clearPlayback()
      return
    }
    // When playback is disabled the existing player stays attached; the second argument is true,
    // the slot that otherwise carries the attachment's paused flag.
    if (playbackPaused) {
      inlineVideo?.setPlayback(true, true)
      return
    }
    val layout = geometry ?: return
    // The first video block whose attachment has autoplay set and whose download entry reports
    // playing.
    val block = layout.blocks.firstOrNull { item ->
      (item.type == "video" || item.type == "video_note") && objects(layout.data, "media").any { attachment ->
        attachment.optInt("index").toString() == item.value && attachment.optBoolean("autoplay") &&
          downloads[attachment.optString("uri")]?.optBoolean("playing") == true
      }
    }
    val attachment = block?.let { item -> objects(layout.data, "media").find { it.optInt("index").toString() == item.value } }
    val localUri = attachment?.let { downloads[it.optString("uri")]?.optString("localUri") }.orEmpty()
    val rowKeys = attachment?.let { downloads[it.optString("uri")]?.optJSONArray("rowKeys") }
    // The row plays only if its key is listed in the download's rowKeys, so other rows showing the
    // same media stay still.
    val row = rowKeys != null && (0 until rowKeys.length()).any { rowKeys.optString(it) == rowKey }
    // Without a match, controls animate back to their idle state and any player is removed.
    if (!row) { updateMediaControls(null, null); clearPlayback(); return }
    updateMediaControls(block, attachment)
    // An expanded video note keeps a player supplied by expandedVideo, which must be set for this
    // to hold.
    val keepExpanded = block?.type == "video_note" && attachment?.optBoolean("expanded") == true && expandedVideo != null
    // A new player is built when the local uri changes or when the retained-by-chat state no
    // longer matches what the attachment needs.
    if (localUri != inlineUri || (inlineVideo?.retainedByChat == true) != keepExpanded) {
      clearPlayback()
      // Only file, http and https uris are played, and only while attached; otherwise the row is
      // simply left without a player.
      if ((localUri.startsWith("file:") || localUri.startsWith("https://") || localUri.startsWith("http://")) && block != null && isAttachedToWindow) {
        inlineUri = localUri
        inlineBlock = block
        val headers = attachment?.optJSONObject("headers") ?: JSONObject()
        val headerMap = mutableMapOf<String, String>()
        headers.keys().forEach { headerMap[it] = headers.optString(it) }
        // Expanded notes take their view from the expandedVideo factory; otherwise a new
        // InlineVideo is made, whose end callback reports noteEnded with the block value while any
        // video note is expanded.
        val child = (if (block.type == "video_note" && attachment?.optBoolean("expanded") == true) expandedVideo?.invoke(rowKey, localUri, headerMap) else null)
          ?: InlineVideo(context, localUri, headerMap).also { video -> video.onEnded = setOnEnded@{
          val data = geometry?.data ?: return@setOnEnded
          if (objects(data, "media").any { it.optString("type") == "video_note" && it.optBoolean("expanded") }) {
            onAction?.invoke("noteEnded", block.value)
          }
        } }
        (child.parent as? ViewGroup)?.removeView(child)
        // A View can have only one parent, so the child is detached from any previous parent
        // before addView; the outline then clips it to the block's shape.
        child.outlineProvider = object : ViewOutlineProvider() {
          override fun getOutline(view: View, outline: Outline) {
            // Video notes are clipped to a circle, other videos to rounded corners.
            val radius = if (block.type == "video_note") view.width / 2f else 12f * density
            outline.setRoundRect(0, 0, view.width, view.height, radius)
          }
        }
        child.clipToOutline = true
        addView(child)
        placeVideo()
        // The first argument is false for an expanded attachment; the second carries the
        // attachment's paused flag.
        child.setPlayback(attachment?.optBoolean("expanded") != true, attachment?.optBoolean("paused") == true)
        inlineVideo = child
      }
      return
    }
    // Same uri and same retention state: only the target block, placement and playback flags are
    // refreshed.
    inlineBlock = block
    placeVideo()
    inlineVideo?.setPlayback(attachment?.optBoolean("expanded") != true, attachment?.optBoolean("paused") == true)
  }

  /**
   * Players retained by the chat are detached but not released; all others are released before
   * removal.
   */
  private fun clearPlayback() {
    inlineVideo?.let {
      // Whether the player is released depends only on retainedByChat.
      if (!it.retainedByChat) it.releasePlayer()
      removeView(it)
    }
    inlineVideo = null
    inlineUri = ""
    inlineBlock = null
  }

  fun detachExpandedForFloating() = clearPlayback()

  // Places the embedded video over its block's animated rect.
  private fun placeVideo() {
    // Converts the block's animated rect to pixels and adds topInset, for example top 40 with
    // inset 8 at density 2.5 gives 120 px; with no inline block nothing is placed.
    val block = inlineBlock ?: return
    val rect = animatedRect(block)
    inlineVideo?.measure(
      View.MeasureSpec.makeMeasureSpec((rect.width() * density).roundToInt(), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec((rect.height() * density).roundToInt(), View.MeasureSpec.EXACTLY)
    )
    inlineVideo?.layout(
      (rect.left * density).roundToInt(), ((rect.top + topInset) * density).roundToInt(),
      (rect.right * density).roundToInt(), ((rect.bottom + topInset) * density).roundToInt()
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // The only child is the inline video, whose bounds come from the block geometry.
    placeVideo()
  }

  /**
   * Draws the whole row as it normally looks, with the menu clip turned off and the video snapshot
   * turned on; both flags are restored in finally even if draw throws.
   */
  fun drawForRemoval(canvas: Canvas) {
    val hidden = menuHidden
    capturingRemoval = true
    menuHidden = false
    try { draw(canvas) } finally {
      capturingRemoval = false
      menuHidden = hidden
    }
  }

  /**
   * Children draw after onDraw, so the video would cover controls and badges; this pass repeats
   * the row's swipe and pulse transforms for the child and redraws those overlays above it.
   */
  override fun dispatchDraw(canvas: Canvas) {
    // With no child there is nothing to transform, and only the burst hook runs.
    if (childCount == 0) {
      drawReactionBurst(canvas)
      return
    }
    canvas.save()
    canvas.translate(swipe * density, 0f)
    // Matches onDraw: a layer with the pulse alpha only below 0.999, otherwise a plain save.
    val layer = if (pulseValue < 0.999f) canvas.saveLayerAlpha(null, (pulseValue * 255).toInt())
    else canvas.save()
    super.dispatchDraw(canvas)
    // While capturing for removal, the video's current frame is drawn as a bitmap clipped to its block shape.
    if (capturingRemoval) inlineVideo?.let { video -> (try { video.bitmap } catch (e: Exception) { null })?.let { bitmap ->
      val source = RectF(video.left.toFloat(), video.top.toFloat(), video.right.toFloat(), video.bottom.toFloat())
      // The bitmap the video returns, or null if reading it throws, is drawn at the child's bounds
      // with the same circle or 12 dp corner clip, then recycled.
      val layer = canvas.save()
      val radius = if (inlineBlock?.type == "video_note") source.width() / 2f else 12f * density
      canvas.clipPath(Path().apply { addRoundRect(source, radius, radius, Path.Direction.CW) })
      canvas.drawBitmap(bitmap, null, source, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
      canvas.restoreToCount(layer)
      bitmap.recycle()
    } }
    // Controls and badges are drawn in layout units again, because the video child would otherwise
    // hide the copies painted in onDraw.
    inlineVideo?.let { geometry?.let { layout ->
      canvas.save(); canvas.scale(density, density); canvas.translate(0f, topInset)
      drawMediaControls(canvas, layout)
      layout.blocks.filter { it.type == "badge" }.forEach { drawBlock(canvas, layout, it, Color.WHITE) }
      canvas.restore()
    } }
    canvas.restoreToCount(layer)
    canvas.restore()
    drawReactionBurst(canvas)
  }

    /**
     * Installs a row's key and layout. Same-row rebinds keep runtime state and can trigger bursts;
     * a new row or new layout instance releases media and resets caches, pulse and swipe before
     * the new data is stored and loaded.
     */
    fun bind(key: String, value: MessageLayout, top: Float, bottom: Float) {
        val previous = geometry
        // Compared before rowKey is overwritten below, so it reflects the previous binding.
        val sameRow = rowKey == key
        if (!sameRow) hiddenEmojiKey = null
        // Finds the first reaction whose count rose since the previous layout of the same row, for
        // example a count going from 2 to 3; reactions new to the list count up from 0.
        val burstEmoji = if (sameRow && previous != null && isAttachedToWindow) {
            objects(value.data, "reactions").firstOrNull { reaction ->
                val oldCount = objects(previous.data, "reactions")
                    .firstOrNull { it.optString("text") == reaction.optString("text") }
                    ?.optInt("count") ?: 0
                reaction.optInt("count") > oldCount
            }?.optString("text")
        } else null
        // Changing rows, or a payload with animateReactions off, cancels any pending or playing
        // burst.
        if (rowKey != key || !value.data.optBoolean("animateReactions")) stopReactionBurst()
        // Identity comparison: rebinding the same MessageLayout instance keeps media, text caches,
        // pulse and swipe untouched.
        val replacePayload = !sameRow || geometry !== value
        if (!sameRow) clearUploads()
        if (replacePayload) {
            // For the same row, the player and play-once progress are kept so an update to the
            // message does not restart its video or emoji.
            releaseMedia(keepRuntime = sameRow)
            generation++
            texts.clear()
            lastHighlight = false
            pulse?.cancel()
            pulseValue = 1f
            swipeAnimator?.cancel()
            swipe = 0f
        }
        // Metadata hides whenever any video note in the media list is expanded.
        val hideMetadata = objects(value.data, "media").any {
            it.optString("type") == "video_note" && it.optBoolean("expanded")
        }
        if (!sameRow) {
            metadataAnimator?.cancel()
            // A different row snaps to the final opacity; the same row animates over 180 ms from
            // its current value.
            metadataOpacity = if (hideMetadata) 0f else 1f
        } else if (hideMetadata != metadataHidden) {
            metadataAnimator?.cancel()
            val from = metadataOpacity
            val target = if (hideMetadata) 0f else 1f
            metadataAnimator = ValueAnimator.ofFloat(from, target).apply {
                duration = 180
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    metadataOpacity = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
        // When metadata starts hiding on the same row, the previous layout is kept so the fading
        // time, delivery and reactions are drawn from it rather than from the new layout.
        if (hideMetadata && !metadataHidden && sameRow) metadataFrom = geometry
        // Showing metadata again, or changing row, stops using the old layout.
        if (!hideMetadata || !sameRow) metadataFrom = null
        metadataHidden = hideMetadata
        rowKey = key
        geometry = value
        topInset = top
        bottomInset = bottom
        // Accessibility text joins the non-empty fields among sender, forwarded, reply, text, call
        // and time with ". ".
        contentDescription = listOf(
            value.data.optString("sender"),
            value.data.optString("forwarded"),
            value.data.optString("reply"),
            value.data.optString("text"),
            value.data.optString("call"),
            value.data.optString("time"),
        ).filter { it.isNotEmpty() }.joinToString(". ")
        // Detached rows load media later in onAttachedToWindow.
        if (replacePayload && isAttachedToWindow) loadMedia()
        requestLayout()
        invalidate()
        if (sameRow && previous != null) {
            val oldStickerKey = previous.data.optString("emojiInteraction")
            val stickerKey = value.data.optString("emojiInteraction")
            // A changed, non-empty emojiInteraction value (the literal "null" text is ignored)
            // replays the message sticker and queues the message effect.
            if (stickerKey.isNotEmpty() && stickerKey != "null" && stickerKey != oldStickerKey) {
                val sticker = value.blocks.firstOrNull { it.type == "sticker" && it.action != "reaction" }
                if (sticker != null) {
                    val playOnce = value.data.optBoolean("emojiPlayOnce")
                    // Play-once stickers read progress by uri, looping ones by block.
                    val elapsed = if (playOnce) onceElapsed[sticker.uri] ?: 0L else animationElapsed[sticker] ?: 0L
                    val duration = animations[sticker]?.composition?.duration ?: 0f
                    // A sticker already part-way through (and, in play-once mode, not yet
                    // finished) is queued to finish its cycle at double speed and restart;
                    // otherwise its counters are cleared so it starts from frame zero.
                    if (elapsed > 0L && (!playOnce || elapsed < duration)) {
                        // Looping progress is first folded into one cycle, for example 5300 ms in
                        // a 2000 ms animation becomes 1300.
                        if (!playOnce && duration > 0f) animationElapsed[sticker] = elapsed % duration.toLong().coerceAtLeast(1L)
                        queuedEmojiReplay.add(sticker.uri)
                    } else {
                        onceElapsed.remove(sticker.uri)
                        animationElapsed.remove(sticker)
                        animationTick.remove(sticker)
                    }
                }
                queueReactionBurst("__message", key)
            }
            burstEmoji?.let { emoji ->
                objects(value.data, "reactions").firstOrNull { it.optString("text") == emoji }?.let { reaction ->
                    val emojiUri = reaction.optString("emojiUri")
                    // Restart the reaction's emoji from its first frame.
                    onceElapsed.remove(emojiUri)
                }
                // The reaction whose count rose gets its own burst, queued after its emoji was
                // reset.
                queueReactionBurst(emoji, key)
            }
        }
    }

    /**
     * Runs a pulse of four passes (one plus three repeats) of 440 ms each; the same value repeated
     * is ignored, and turning off cancels the pulse and clears the tint.
     */
    fun highlight(active: Boolean) {
        if (active == lastHighlight) return
        lastHighlight = active
        pulse?.cancel()
        pulseValue = 1f
        if (active) {
            pulse = ValueAnimator.ofFloat(1f, .4f, 1f).apply {
                duration = 440
                repeatCount = 3
                addUpdateListener {
                    pulseValue = it.animatedValue as Float
                    // Maps pulse 1..0.4 onto tint 0..1; at the deepest point the accent overlay is
                    // drawn at 69/255 opacity.
                    tintValue = (1f - pulseValue) / .6f
                    invalidate()
                }
                start()
            }
        }
        if (!active) tintValue = 0f
        invalidate()
    }

    /**
     * Animates from an old layout to the current one over 280 ms; heightDelta starts at old minus
     * new height and shrinks to 0, and the video is repositioned on every frame.
     */
    fun animateResize(from: MessageLayout) {
        val target = geometry ?: return
        resize?.cancel()
        resizeFrom = from
        resizeProgress = 0f
        // For example going from height 120 to 80 gives 40, so the bubble first draws 40 units
        // taller; at progress 0.5 the extra is 20.
        heightDelta = from.height - target.height
        resize = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 280
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                resizeProgress = it.animatedValue as Float
                heightDelta = (from.height - target.height) * (1 - resizeProgress)
                placeVideo()
                invalidate()
            }
            start()
        }
    }

    /**
     * Lets a caller drive the resize frame by frame; any running resize animator is cancelled so
     * the two never compete.
     */
    fun setResizeFrame(from: MessageLayout, progress: Float) {
        resize?.cancel()
        resize = null
        resizeFrom = from
        resizeProgress = progress
        // With no current layout the old height is used, giving a delta of 0.
        heightDelta = (from.height - (geometry?.height ?: from.height)) * (1 - progress)
        placeVideo()
        invalidate()
    }

    /**
     * Ends a resize at its final state and forgets the old layout.
     */
    fun finishResize() {
        resize?.cancel()
        heightDelta = 0f
        resizeProgress = 1f
        resizeFrom = null
        invalidate()
    }

    /**
     * Animated stickers freeze while moving; clearing the tick map makes the first frame
     * afterwards measure from itself, so time spent still is not counted.
     */
    fun setMoving(value: Boolean) {
        if (mediaMoving == value) return
        mediaMoving = value
        animationTick.clear()
        if (!value) invalidate()
    }

    /**
     * Width comes from the parent; height is the layout height plus both insets, rounded up, for
     * example (80 + 4 + 6) x 2.75 = 247.5, giving 248 px; without a layout one unit is used.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), ceil(((geometry?.height ?: 1f) + topInset + bottomInset) * density).toInt())
    }

    /**
     * Media and playback start only when attached, picking up binds that happened while detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadMedia()
        updatePlayback()
    }

    /**
     * Cancels every animator and releases all media; metadata opacity is snapped to its final
     * value so a reattached row shows the right state.
     */
    override fun onDetachedFromWindow() {
        stopReactionBurst()
        clearUploads()
        metadataAnimator?.cancel()
        metadataOpacity = if (metadataHidden) 0f else 1f
        selectionAnimator?.cancel()
        controlAnimator?.cancel()
        releaseMedia()
        pulse?.cancel()
        swipeAnimator?.cancel()
        finishResize()
        super.onDetachedFromWindow()
    }

    /**
     * Throttles repaints requested by Lottie drawables to one per frame interval; an early request
     * becomes a delayed repaint instead.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        if (drawable is LottieDrawable) {
            val now = SystemClock.uptimeMillis()
            val fps = geometry?.data?.optInt("tgsFps", 60) ?: 60
            // Only a tgsFps value of exactly 30 gives 33 ms; any other value uses 16 ms.
            val interval = if (fps == 30) 33L else 16L
            // For example 10 ms after the last paint at 60 fps, the repaint is delayed by 6 ms.
            val delay = interval - (now - lastTgsPaint)
            if (delay > 0) {
                postInvalidateDelayed(delay)
                return
            }
            lastTgsPaint = now
        }
        super.invalidateDrawable(drawable)
    }

    /**
     * Drops all loaded media; with keepRuntime the inline player and per-uri replay state survive
     * for a same-row rebind.
     */
    private fun releaseMedia(keepRuntime: Boolean = false) {
        if (!keepRuntime) {
            clearPlayback()
            onceElapsed.clear()
            queuedEmojiReplay.clear()
        }
        // Always bumps generation, so bitmap and composition results still in flight are ignored
        // when they arrive.
        generation++
        for (target in targets) {
            nativeImageRequests(context).clear(target)
        }
        targets.clear()
        bitmaps.clear()
        // Each drawable is stopped and unhooked, so it can no longer invalidate this view.
        animations.values.forEach {
            it.stop()
            it.callback = null
        }
        animations.clear()
        animationElapsed.clear()
        animationTick.clear()
        animationStarted.clear()
    }

    /**
     * Starts loading every image-like block once per payload; anything already loaded makes it
     * return early, and all callbacks check the token taken here.
     */
    private fun loadMedia() {
        val layout = geometry ?: return
        if (targets.isNotEmpty() || animations.isNotEmpty()) return
        generation += 1
        val token = generation
        // Only image, video, video note, avatar, sticker and stillSticker blocks with a uri are
        // loaded.
        layout.blocks.filter { it.uri.isNotEmpty() && (it.type == "image" || it.type == "video" || it.type == "video_note" || it.type == "avatar" || it.type == "sticker" || it.type == "stillSticker") }.forEach { block ->
            val staticUri = block.uri.substringBefore('?').lowercase(Locale.ROOT)
            // Vector stickers are detected by extension with any query removed and case ignored.
            if (staticUri.endsWith(".tgs") || staticUri.endsWith(".json")) {
                // The extension just before the query or the end is swapped for .webp, so a path
                // ending "a.tgs?x=1" becomes "a.webp?x=1".
                val staticUrl = block.uri.replace(Regex("""\.(tgs|json)(?=\?|$)""", RegexOption.IGNORE_CASE), ".webp")
                val fallback = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The static fallback is ignored once an animation is attached for the
                        // same block.
                        if (generation != token || animations[block] != null) return
                        bitmaps[block] = resource
                        invalidate()
                        if (block.type == "avatar" && block.action == "profile") onAvatarReady?.invoke()
                    }

                    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                        bitmaps.remove(block)
                    }
                }
                // textEmoji blocks get no static fallback; they show only once the composition is
                // attached.
                if (block.value != "textEmoji") {
                    targets.add(fallback)
                    nativeImageRequests(context)
                        .asBitmap()
                        .load(MediaCacheIdentity.model(staticUrl))
                        .into(fallback)
                }
                // A cached composition is attached at once, skipping the executor.
                val cached = compositionCache[MediaCacheIdentity.key(block.uri)]
                if (cached != null) {
                    attachComposition(token, block, cached)
                    return@forEach
                }
                mediaExecutor.execute {
                    // Checked before parsing so stale work is skipped; attachComposition checks
                    // the token again on the main thread.
                    if (generation != token) return@execute
                    val composition = runCatching {
                        StickerComposition.parse(VectorSources.raw(context, block.uri))
                    }.getOrNull() ?: return@execute
                    compositionCache.put(MediaCacheIdentity.key(block.uri), composition)
                    main.post { attachComposition(token, block, composition) }
                }
                return@forEach
            }
            val headerBuilder = LazyHeaders.Builder()
            block.headers.forEach { (name, value) -> headerBuilder.addHeader(name, value) }
            val headers = headerBuilder.build()
            // Glide targets are sized in pixels and never below 1, so an empty rect cannot produce
            // a zero size.
            val width = max(1, (block.rect.width() * density).toInt())
            val height = max(1, (block.rect.height() * density).toInt())
            val target = object : CustomTarget<Bitmap>(width, height) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (generation != token) return
                    bitmaps[block] = resource
                    invalidate()
                    if (block.type == "avatar" && block.action == "profile") onAvatarReady?.invoke()
                }

                override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                    bitmaps.remove(block)
                    invalidate()
                }
            }
            targets.add(target)
            val mainRequest = nativeImageRequests(context)
                .asBitmap()
                .load(if (block.uri.startsWith("http")) MediaCacheIdentity.model(block.uri, headers) else block.uri)
            // For uris whose path is /api/stickers/preview, the path query parameter, with .tgs or
            // .json swapped for .webp, becomes an error fallback request.
            val preview = Uri.parse(block.uri)
                .takeIf { it.path == "/api/stickers/preview" }
                ?.getQueryParameter("path")
                ?.replace(Regex("""\.(tgs|json)$""", RegexOption.IGNORE_CASE), ".webp")
            if (preview != null) {
                val previewUrl = if (preview.startsWith("http")) preview else "${Uri.parse(block.uri).scheme}://${Uri.parse(block.uri).encodedAuthority}/${preview.trimStart('/')}"
                mainRequest.error(
                    nativeImageRequests(context).asBitmap().load(MediaCacheIdentity.model(previewUrl))
                ).into(target)
            } else {
                mainRequest.into(target)
            }
        }
    }

    /**
     * Ignores results from an older generation or a detached view; profile avatars are flattened
     * to a static bitmap, other blocks get a looping drawable whose frames are set in
     * drawBlockContent.
     */
    private fun attachComposition(token: Int, block: Block, composition: LottieComposition) {
        if (generation != token || !isAttachedToWindow) return
        try {
            if (block.type == "avatar" && block.action == "profile") {
                // Profile avatars are rendered once at frame zero into a 28 dp bitmap and stored
                // as an ordinary bitmap.
                val size = (28 * density).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val profileDrawable = LottieDrawable().apply {
                    setSafeMode(true)
                    setComposition(composition)
                    progress = 0f
                    setBounds(0, 0, size, size)
                }
                profileDrawable.draw(Canvas(bitmap))
                bitmaps[block] = bitmap
                invalidate()
                onAvatarReady?.invoke()
                return
            }
            val drawable = LottieDrawable().apply {
                setSafeMode(true)
                setComposition(composition)
                repeatCount = ValueAnimator.INFINITE
                // This view is the callback, so the drawable's invalidations go through
                // invalidateDrawable and its throttle.
                callback = this@MessageCanvas
                progress = 0f
            }
            animations[block] = drawable
            // Starts the 160 ms fade from the static bitmap to the animation.
            animationStarted[block] = SystemClock.uptimeMillis()
            invalidate()
            if (block.type == "avatar" && block.action == "profile") onAvatarReady?.invoke()
        } catch (error: RuntimeException) {
            // On failure the drawable is dropped and the cached composition evicted, so the next
            // load parses again instead of reusing it.
            animations.remove(block)?.apply { stop(); callback = null }
            compositionCache.remove(MediaCacheIdentity.key(block.uri))
            Log.w("NechatSticker", "Cannot attach sticker composition", error)
            invalidate()
        }
    }

    /**
     * Drawables must be verified for their invalidations to reach this view; those held in
     * animations are accepted.
     */
    override fun verifyDrawable(who: android.graphics.drawable.Drawable): Boolean {
        if (animations.values.any { it === who }) return true
        return super.verifyDrawable(who)
    }

    /**
     * Accessibility clicks open the message, or toggle selection while selecting.
     */
    override fun performClick(): Boolean {
        super.performClick()
        onAction?.invoke(if (selecting) "select" else "open", "")
        return true
    }

    /**
     * An accessibility long click always asks for the menu.
     */
    override fun performLongClick(): Boolean {
        onAction?.invoke("menu", "")
        return true
    }

    /**
     * Tracks drags itself for swipe-to-reply and selection taps, then forwards the event to the
     * gesture detector or cancels it; every event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Layout units without the topInset shift; only the differences from the down point matter
        // here.
        val x = event.x / density
        val y = event.y / density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                horizontal = false
                vertical = false
                swipeAnimator?.cancel()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = x - downX
                val dy = y - downY
                if (!horizontal && !vertical && max(abs(dx), abs(dy)) > 8f) {
                    // Horizontal needs a leftward move more than 1.5 times its vertical part, on a
                    // message row, outside selection; for example dx -12 and dy 5 gives 12 > 7.5.
                    // Any other move locks vertical.
                    horizontal = abs(dx) > abs(dy) * 1.5f && dx < 0 && geometry?.kind == "message" && !selecting
                    vertical = !horizontal
                }
                if (horizontal) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    // Clamped so the row moves at most 85 units left and never right.
                    swipe = dx.coerceIn(-85f, 0f)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // In selection mode a tap that stayed within 8 units toggles the row's selection
                // directly and reports "select".
                if (selecting && !horizontal && !vertical && event.actionMasked == MotionEvent.ACTION_UP && abs(x - downX) < 8f && abs(y - downY) < 8f && geometry?.kind == "message") {
                    messageSelected = !messageSelected
                    invalidate()
                    onAction?.invoke("select", "")
                    return true
                }
                if (horizontal) {
                    // Releasing past -55 units triggers a reply with a tick haptic; a cancel never
                    // does.
                    if (event.actionMasked == MotionEvent.ACTION_UP && swipe < -55f) {
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        onAction?.invoke("reply", "")
                    }
                    // The row then springs back to 0 over 180 ms from wherever it was released.
                    val startSwipe = swipe
                    swipeAnimator = ValueAnimator.ofFloat(startSwipe, 0f).apply {
                        duration = 180
                        addUpdateListener {
                            swipe = it.animatedValue as Float
                            invalidate()
                        }
                        start()
                    }
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // Once a drag is locked, or while selecting, the detector gets a cancel copy instead,
        // which drops pending taps and long presses.
        if (!horizontal && !vertical && !selecting) {
            gestures.onTouchEvent(event)
        } else {
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            gestures.onTouchEvent(cancel)
            cancel.recycle()
        }
        return true
    }

    /**
     * Changes repaint the row; while true, draw leaves the bubble area out.
     */
    var menuHidden = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * While menuHidden is set, everything except the bubble rect enlarged by 1 dp is drawn, so the
     * bubble area stays blank.
     */
    override fun draw(canvas: Canvas) {
        val layout = geometry
        if (menuHidden && layout != null) {
            // Even-odd fill leaves the bubble (plus 1dp around it) out of the clip.
            val path = Path().apply {
                // With even-odd fill the inner rect cancels the outer one, giving the view area
                // minus the bubble.
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addRect(
                    (layout.bubble.left - 1f) * density,
                    (layout.bubble.top + topInset - 1f) * density,
                    (layout.bubble.right + 1f) * density,
                    (layout.bubble.bottom + topInset + 1f) * density,
                    Path.Direction.CW,
                )
            }
            val save = canvas.save()
            canvas.clipPath(path)
            super.draw(canvas)
            canvas.restoreToCount(save)
        } else {
            super.draw(canvas)
        }
    }

  /**
   * Paints the row in layout units: the swipe reply icon, then under the swipe and pulse
   * transforms the bubble, content blocks, metadata, upload overlays, media controls and selection
   * circle.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val layout = geometry ?: return
    canvas.save()
    canvas.scale(density, density)
    canvas.translate(0f, topInset)
    // The reply icon appears once the swipe passes -3 units.
    if (swipe < -3f) {
      // Placed 18 units right of the bubble, but never closer than 28 units to the row's right
      // edge.
      val iconX = min(layout.width - 28, layout.bubble.right + 18f)
      val iconY = layout.bubble.centerY()
      // Fades in with the swipe, fully opaque at -55; for example -22 gives 0.4.
      paint.color = alphaColor(layout.palette.card, (-swipe / 55f).coerceAtMost(1f))
      canvas.drawCircle(iconX, iconY, 15f, paint)
      icon(canvas, "reply", RectF(iconX - 9f, iconY - 9f, iconX + 9f, iconY + 9f), layout.palette.accent)
    }
    // The swipe is applied after the icon, so the icon stays still while the bubble moves.
    canvas.translate(swipe, 0f)
    // Below full opacity the content goes into a layer at the pulse alpha; otherwise a plain save
    // avoids an offscreen layer.
    val layerCount = if (pulseValue < .999f) {
      canvas.saveLayerAlpha(null, (pulseValue * 255).toInt())
    } else {
      canvas.save()
    }
    val bubble = RectF(layout.bubble)
    // During a resize the bubble is stretched by heightDelta, which is negative while growing.
    bubble.bottom += heightDelta
    if (!layout.transparent) {
      paint.color = if (layout.mine) layout.palette.button else layout.palette.card
      // Own messages with a gradient palette get a diagonal accent-to-button gradient; the shader
      // is removed after the bubble is drawn.
      if (layout.mine && layout.palette.gradient) {
        paint.shader = LinearGradient(
          layout.bubble.left,
          layout.bubble.top,
          layout.bubble.right,
          layout.bubble.bottom,
          intArrayOf(layout.palette.accent, layout.palette.button),
          null,
          Shader.TileMode.CLAMP
        )
      }
      // The eight values are x, y radius pairs for the corners from top-left clockwise.
      val radii = FloatArray(8) { 18f }
      if (layout.kind == "message") {
        // Message bubbles get a 4-unit corner as the tail: index 4 is bottom-right for own
        // messages, 6 is bottom-left for others.
        val tail = if (layout.mine) 4 else 6
        radii[tail] = 4f
        radii[tail + 1] = 4f
      }
      val path = Path()
      path.addRoundRect(bubble, radii, Path.Direction.CW)
      canvas.drawPath(path, paint)
      paint.shader = null
      if (tintValue > 0f) {
        // The highlight tint is drawn over the same path, peaking at 69/255 opacity.
        paint.color = alphaColor(layout.palette.accent, tintValue * 69f / 255f)
        canvas.drawPath(path, paint)
      }
    }
    // Own messages with a visible bubble use the button text colour; all other rows use the
    // palette text colour.
    val foreground = if (layout.mine && !layout.transparent) layout.palette.buttonText else layout.palette.text
    canvas.save()
    // While growing, blocks are clipped to the animated bubble bottom, so new content is revealed
    // as the bubble extends.
    if (heightDelta < 0f) canvas.clipRect(0f, 0f, layout.width, bubble.bottom)
    // Indices of old blocks already paired with a new block, so two new blocks never share one old
    // position.
    val claimedResizeBlocks = mutableSetOf<Int>()
    // Time, delivery and reaction blocks are drawn later in the metadata pass; floating video
    // notes are not drawn at all.
    val messageBlocks = layout.blocks.filterNot {
      (it.type == "video_note" &&
        (isFloatingNote?.invoke() ?: objects(layout.data, "media").any { media -> media.optBoolean("floating") })) ||
        it.type in listOf("time", "delivery", "reaction") ||
        it.action == "reaction"
    }
    // During a resize each block is paired with the first unclaimed old block of the same type and
    // action, matched by uri or else by value.
    for (block in messageBlocks) {
      val previousLayout = resizeFrom
      if (previousLayout != null && resizeProgress < 1f) {
        val previousIndex = previousLayout.blocks.indices.firstOrNull {
          it !in claimedResizeBlocks &&
            previousLayout.blocks[it].type == block.type &&
            previousLayout.blocks[it].action == block.action &&
            if (block.uri.isNotEmpty()) previousLayout.blocks[it].uri == block.uri else previousLayout.blocks[it].value == block.value
        }
        canvas.save()
        if (previousIndex != null) {
          claimedResizeBlocks.add(previousIndex)
          val previousBlock = previousLayout.blocks[previousIndex]
          // Matched video notes are scaled from their old rect to the new one; other matched
          // blocks slide vertically.
          if (block.type == "video_note") {
            val animatedRect = animatedRect(block)
            canvas.translate(animatedRect.left, animatedRect.top)
            canvas.scale(animatedRect.width() / block.rect.width(), animatedRect.height() / block.rect.height())
            canvas.translate(-block.rect.left, -block.rect.top)
          } else {
            // For example old top 40, new top 60 at progress 0.25 translates by -15, drawing the
            // block at 45.
            canvas.translate(0f, (previousBlock.rect.top - block.rect.top) * (1f - resizeProgress))
          }
          drawBlock(canvas, layout, block, foreground)
        } else {
          // Blocks with no old match fade in with resize progress, clipped to their own rect.
          val count = canvas.saveLayerAlpha(block.rect, (255 * resizeProgress).toInt())
          drawBlock(canvas, layout, block, foreground)
          canvas.restoreToCount(count)
        }
        canvas.restore()
      } else {
        drawBlock(canvas, layout, block, foreground)
      }
    }
    canvas.restore()
    val metadataAlpha = this.metadataOpacity
    if (metadataAlpha > 0f) {
      // While metadata fades out it is drawn from the layout captured when hiding began.
      val metadataLayout = this.metadataFrom ?: layout
      val metadataLayer = canvas.saveLayerAlpha(null, (metadataAlpha * 255).toInt())
      metadataLayout.blocks
        .filter { it.type in listOf("time", "delivery", "reaction") || it.action == "reaction" }
        .forEach { drawBlock(canvas, metadataLayout, it, foreground) }
      canvas.restoreToCount(metadataLayer)
    }
    drawUpload(canvas, layout)
    // Badges are drawn again above upload overlays so they stay visible.
    if (uploadAlpha > 0f) layout.blocks.filter { it.type == "badge" }.forEach { drawBlock(canvas, layout, it, Color.WHITE) }
    // With a video child, dispatchDraw draws the controls above it instead; during uploads no
    // controls are drawn.
    if (inlineVideo == null && uploadAlpha <= 0f) {
      drawMediaControls(canvas, layout)
    }
    if (selectionProgress > 0f) {
      // The circle sits left of own bubbles, no closer than 16 units to the edge, and right of
      // others', no closer than 16 units to the right edge.
      val x = if (layout.mine) max(16f, layout.bubble.left - 20f) else min(layout.width - 16, layout.bubble.right + 20f)
      val y = layout.bubble.centerY()
      val layer = canvas.saveLayerAlpha(null, (255 * selectionProgress).toInt())
      // Grows from 85 to 100 percent size around its centre as the selection animation progresses.
      canvas.scale(.85f + selectionProgress * .15f, .85f + selectionProgress * .15f, x, y)
      paint.color = if (messageSelected) layout.palette.accent else foreground
      paint.style = if (messageSelected) Paint.Style.FILL else Paint.Style.STROKE
      paint.strokeWidth = 2f
      canvas.drawCircle(x, y, 11f, paint)
      paint.style = Paint.Style.FILL
      if (messageSelected) {
        icon(canvas, "check", RectF(x - 7f, y - 7f, x + 7f, y + 7f), layout.palette.buttonText)
      }
      canvas.restoreToCount(layer)
    }
    canvas.restoreToCount(layerCount)
    canvas.restore()
  }

  /**
   * Sets control opacity targets: 1 with no playing block, 0.8 when the attachment is expanded, 0
   * when it plays inline; pause shows only for an expanded attachment that is not paused.
   */
  private fun updateMediaControls(block: Block?, attachment: JSONObject?) {
    val target = when {
      block == null -> 1f
      attachment?.optBoolean("expanded") == true -> .8f
      else -> 0f
    }
    val pauseTarget = if (block != null && attachment?.optBoolean("expanded") == true && !attachment.optBoolean("paused")) 1f else 0f
    // Unchanged targets leave any running animation alone.
    if (target == controlTarget && pauseTarget == this.pauseTarget) return
    controlTarget = target
    this.pauseTarget = pauseTarget
    controlAnimator?.cancel()
    val startOpacity = controlOpacity
    val startPause = controlPause
    // Opacity and pause state move together from their current values over 180 ms.
    controlAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 180
      addUpdateListener {
        val progress = it.animatedValue as Float
        controlOpacity = startOpacity + (target - startOpacity) * progress
        controlPause = startPause + (pauseTarget - startPause) * progress
        invalidate()
      }
      start()
    }
  }

  /**
   * Block rect interpolated from the old layout during a resize; without an old layout, or an old
   * block of the same type and value, the current rect is used.
   */
  private fun animatedRect(block: Block): RectF {
    val previousLayout = resizeFrom ?: return block.rect
    val previousBlock = previousLayout.blocks.firstOrNull { it.type == block.type && it.value == block.value } ?: return block.rect
    // For example a left edge going from 10 to 30 at progress 0.5 gives 20.
    return RectF(
      previousBlock.rect.left + (block.rect.left - previousBlock.rect.left) * resizeProgress,
      previousBlock.rect.top + (block.rect.top - previousBlock.rect.top) * resizeProgress,
      previousBlock.rect.right + (block.rect.right - previousBlock.rect.right) * resizeProgress,
      previousBlock.rect.bottom + (block.rect.bottom - previousBlock.rect.bottom) * resizeProgress
    )
  }

  /**
   * Draws a dark 20-unit circle with crossfading play and pause icons over each video and video
   * note, all at the current control opacity.
   */
  private fun drawMediaControls(canvas: Canvas, layout: MessageLayout) {
    layout.blocks.filter { it.type == "video" || it.type == "video_note" }.forEach { block ->
      if (block.type == "video_note" &&
        (isFloatingNote?.invoke() ?: objects(layout.data, "media").any { it.optBoolean("floating") })
      ) return@forEach
      val rect = animatedRect(block)
      val layerCount = canvas.saveLayerAlpha(null, (255 * controlOpacity).toInt())
      paint.color = alphaColor(Color.BLACK, .4f)
      canvas.drawCircle(rect.centerX(), rect.centerY(), 20f, paint)
      val iconRect = RectF(rect.centerX() - 8f, rect.centerY() - 8f, rect.centerX() + 8f, rect.centerY() + 8f)
      icon(canvas, "play", iconRect, alphaColor(Color.WHITE, 1f - controlPause))
      icon(canvas, "pause", iconRect, alphaColor(Color.WHITE, controlPause))
      canvas.restoreToCount(layerCount)
    }
  }

  /**
   * Renders just the profile avatar, without its shift, into a 28 dp bitmap with the avatar's
   * top-left at the origin; returns null when there is no layout or profile avatar.
   */
  fun renderRunAvatar(): Bitmap? {
    val layout = geometry ?: return null
    val avatar = layout.blocks.firstOrNull { it.type == "avatar" && it.action == "profile" } ?: return null
    val bitmap = Bitmap.createBitmap((28 * density).toInt().coerceAtLeast(1), (28 * density).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.scale(density, density)
    canvas.translate(-avatar.rect.left, -avatar.rect.top)
    drawBlockContent(canvas, layout, avatar, layout.palette.text)
    return bitmap
  }

  /**
   * Vertical offset for the profile avatar, in layout units; other blocks get 0.
   */
  private fun avatarShift(layout: MessageLayout, block: Block): Float {
    if (block.type != "avatar" || block.action != "profile") return 0f
    // runAvatarY, when set, fixes the avatar's top directly; otherwise the avatar is kept inside
    // the visible part of the parent.
    val targetY = runAvatarY ?: run {
      val parent = parent as? View ?: return 0f
      // The parent's bottom edge converted into this row's content coordinates.
      val visibleBottom = (parent.height - top - translationY) / density - topInset - stickyBottomInset
      // The avatar moves up to stay 6 units above that edge but never above the bubble top; for
      // example a visible bottom of 100, an avatar top of 120 and a height of 28 give min(120, 66)
      // = 66, a shift of -54.
      max(layout.bubble.top, min(block.rect.top, visibleBottom - block.rect.height() - 6f))
    }
    return targetY - block.rect.top
  }

  /**
   * Applies the per-row visibility rules and the avatar shift before drawing a block's content.
   */
  private fun drawBlock(canvas: Canvas, layout: MessageLayout, block: Block, foreground: Int) {
    // The message sticker is skipped while a message effect has hidden it.
    if (hiddenEmojiKey == rowKey && block.type == "sticker" && block.action != "reaction") return
    if (block.type == "avatar" && block.action == "profile") {
      if (!runAvatarVisible) return
      canvas.save()
      canvas.translate(0f, avatarShift(layout, block))
      drawBlockContent(canvas, layout, block, foreground)
      canvas.restore()
    } else {
      drawBlockContent(canvas, layout, block, foreground)
    }
  }

  // Draws one block of a message: panels, labels, icons, avatars, media and animated emoji.
  private fun drawBlockContent(canvas: Canvas, layout: MessageLayout, block: Block, color: Int) {
    // Every branch draws into the block's own save, clipped to block.clip when present.
    with(canvas) {
      save()
      block.clip?.let { clipRect(it) }
      val rect = block.rect
      val secondary = alphaColor(color, 0.65f)
      // While the message has an expiry time in the future, the row repaints every second to
      // refresh the countdown caption.
      if (block.type == "time" && layout.data.optDouble("expiresAt", 0.0) > System.currentTimeMillis()) postInvalidateDelayed(1_000L)
      when (block.type) {
        "overlay" -> {
          block.background?.let { drawPanel(canvas, rect, color, it) }
          drawLabel(canvas, block, layout, rect, color, textColor = block.color ?: color)
        }
        "secondary" -> drawLabel(canvas, block, layout, rect, color, textColor = secondary)
        "reaction" -> {
          drawPanel(canvas, rect, color)
          // Reactions with an emoji image start their text 30 units in, leaving room for the
          // image; others start at 8.
          val textLeft = rect.left + if (block.uri.isNotEmpty()) 30 else 8
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(textLeft, rect.top + 4, rect.right - 4, rect.bottom))
        }
        "sticker", "video_note", "image", "avatar", "video", "stillSticker" -> {
          // Inline text emoji are not rounded, avatars and video notes are circles, other media
          // use 12-unit corners.
          val outerRadius = when {
            block.value == "textEmoji" -> 0f
            block.type == "avatar" || block.type == "video_note" -> rect.width() / 2
            else -> 12f
          }
          val path = android.graphics.Path().apply { addRoundRect(rect, outerRadius, outerRadius, android.graphics.Path.Direction.CW) }
          save()
          clipPath(path)
          // Only images, avatars and videos get a faint placeholder panel behind them.
          if (!listOf("sticker", "stillSticker", "video_note").contains(block.type)) {
            drawPanel(canvas, rect, color, alphaColor(color, 0.08f))
          }
          // Emoji avatars paint a two-colour gradient background, with default colours when none
          // are given.
          val avatar = if (block.type == "avatar" && block.action == "profile") layout.data.optJSONObject("emojiAvatar") else null
          avatar?.let {
            val colors = it.optJSONArray("colors")
            paint.shader = LinearGradient(
              rect.left, rect.top, rect.right, rect.bottom,
              themeColor(colors?.optString(0) ?: "#635bff"),
              themeColor(colors?.optString(1) ?: "#5045ff"),
              Shader.TileMode.CLAMP
            )
            drawRect(rect, paint)
            paint.shader = null
          }
          val animationStart = animationStarted[block]
          // Fade-in progress of the animated drawable, 0 to 1 over 160 ms from attach; 0 when
          // there is no animation.
          val entranceProgress = animationStart?.let {
            ((SystemClock.uptimeMillis() - it) / 160f).coerceIn(0f, 1f)
          } ?: 0f
          bitmaps[block]?.let { bitmap ->
            val scale = avatar?.optDouble("size", 65.0)?.coerceIn(30.0, 90.0)?.div(100)?.toFloat() ?: 1f
            // Emoji avatars fit inside the rect, everything else covers it; for example a 200 x
            // 200 bitmap in a 100 x 60 rect covers at scale 0.5, drawing 100 x 100 centred and
            // clipped.
            val fit = if (avatar != null) min(rect.width() / bitmap.width, rect.height() / bitmap.height) * scale else max(rect.width() / bitmap.width, rect.height() / bitmap.height) * scale
            val drawWidth = bitmap.width * fit
            val drawHeight = bitmap.height * fit
            // Emoji avatars can be tinted with a colour filter; the filter is reset after drawing.
            paint.colorFilter = if (avatar?.optBoolean("tint") == true) emojiColorFilter(avatar.optString("color")) else null
            paint.color = Color.WHITE
            // The static bitmap fades out as the animation fades in.
            paint.alpha = (255 * (1f - entranceProgress)).toInt()
            drawBitmap(bitmap, null, RectF(rect.centerX() - drawWidth / 2, rect.centerY() - drawHeight / 2, rect.centerX() + drawWidth / 2, rect.centerY() + drawHeight / 2), paint)
            paint.alpha = 255
            paint.colorFilter = null
          }
          animations[block]?.let { drawable ->
            if (block.type != "stillSticker" && (!block.uri.contains("/static/emoji/") || layout.data.optBoolean("animateEmoji", true)) && !mediaMoving && isShown && windowVisibility == View.VISIBLE) {
              // Frames advance only for animated blocks, for emoji outside the static emoji path
              // or with animateEmoji on, and only while the row is still and visible.
              val now = SystemClock.uptimeMillis()
              // The first frame for a block measures from itself, so its delta is 0.
              val previous = animationTick.put(block, now) ?: now
              // Reaction emoji, and the sticker of an emoji-only message, keep play-once progress
              // by uri when emojiPlayOnce is set.
              val keepOnce = layout.data.optBoolean("emojiPlayOnce") && (block.action == "reaction" || layout.data.optBoolean("emojiOnly") && block.type == "sticker")
              // Each frame adds the time since the last one, clamped to 0..64 ms so long pauses do
              // not jump ahead, doubled while a replay is queued.
              var elapsed = (if (keepOnce) onceElapsed[block.uri] ?: 0L else animationElapsed[block] ?: 0L) + (now - previous).coerceIn(0L, 64L) * if (queuedEmojiReplay.contains(block.uri)) 2 else 1
              // Frame step from tgsFps clamped to 30..60; at 30 it is about 33.3 ms.
              val frameStep = 1_000.0 / layout.data.optInt("tgsFps", 60).coerceIn(30, 60)
              drawable.composition?.let { composition ->
                val duration = max(1.0, composition.duration.toDouble())
                val playOnce = layout.data.optBoolean("emojiPlayOnce") && (block.action == "reaction" || layout.data.optBoolean("emojiOnly") && block.type == "sticker")
                // A queued replay restarts from 0 once its cycle is complete.
                if (queuedEmojiReplay.contains(block.uri) && elapsed >= duration) {
                  queuedEmojiReplay.remove(block.uri)
                  elapsed = 0L
                }
                animationElapsed[block] = elapsed
                if (keepOnce) onceElapsed[block.uri] = elapsed
                // Elapsed time is floored to whole frame steps; at 30 fps, 100 ms becomes 3 steps,
                // about 99.99 ms.
                val steppedElapsed = floor(elapsed / frameStep) * frameStep
                // Play-once animations stop at the end; looping ones wrap around their duration.
                val progress = if (playOnce) min(1.0, steppedElapsed / duration) else (steppedElapsed % duration) / duration
                // The frame is capped one below endFrame.
                drawable.frame = min(
                  composition.endFrame - 1,
                  composition.startFrame + progress.toFloat() * (composition.endFrame - composition.startFrame)
                ).toInt()
                // Schedules the next frame one step ahead unless a play-once animation has
                // finished.
                if (!playOnce || elapsed < duration) postInvalidateDelayed(ceil(frameStep).toLong())
              }
            }
            drawable.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            drawable.alpha = (255 * entranceProgress).toInt()
            drawable.draw(this)
            // While fading in, repaints are requested every frame; once fully visible the static
            // bitmap is dropped.
            if (entranceProgress < 1f) postInvalidateOnAnimation() else bitmaps.remove(block)
          }
          // Avatars without a bitmap fall back to their text label.
          if (block.type == "avatar" && bitmaps[block] == null) {
            drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 8, rect.top + 6, rect.right, rect.bottom), textSize = 13f)
          }
          restore()
          if (block.type == "video" || block.type == "video_note") {
            val itemIndex = block.value
            val mediaItem = objects(layout.data, "media").find { item -> item.optInt("index").toString() == itemIndex }
            val download = mediaItem?.let { downloads[it.optString("uri")] }
            // A video with an active download gets a dimmed overlay, a progress arc of at least 12
            // degrees and a cross.
            if (download?.optBoolean("active") == true) {
              paint.color = alphaColor(Color.BLACK, 0.5f)
              drawRoundRect(rect, 12f, 12f, paint)
              paint.color = Color.WHITE
              paint.style = Paint.Style.STROKE
              paint.strokeWidth = 2.5f
              drawArc(RectF(rect.centerX() - 23f, rect.centerY() - 23f, rect.centerX() + 23f, rect.centerY() + 23f), -90f, (360f * download.optDouble("progress")).toFloat().coerceAtLeast(12f), false, paint)
              drawLine(rect.centerX() - 6f, rect.centerY() - 6f, rect.centerX() + 6f, rect.centerY() + 6f, paint)
              drawLine(rect.centerX() + 6f, rect.centerY() - 6f, rect.centerX() - 6f, rect.centerY() + 6f, paint)
              paint.style = Paint.Style.FILL
            }
          }
        }
        "reply" -> {
          // Reply previews show a coloured bar, the first text line in bold and the second line
          // dimmed.
          drawPanel(canvas, rect, color, alphaColor(layout.palette.background, 0.3137255f))
          paint.color = color
          drawRoundRect(RectF(rect.left + 7f, rect.top + 9f, rect.left + 10f, rect.bottom - 9f), 2f, 2f, paint)
          // The text is split at the first newline; a missing second line draws as empty.
          val lines = block.text.split('\n', limit = 2)
          drawLabel(canvas, block, layout, rect, color, text = lines.first(), textRect = RectF(rect.left + 18, rect.top + 10, rect.right - 8, rect.top + 28), textSize = 13f, bold = true, lines = 1)
          // When the reply has an emoji the second line starts 30 units further right.
          val replyEmoji = layout.data.optString("replyEmoji").isNotEmpty()
          drawLabel(canvas, block, layout, rect, color, text = lines.getOrElse(1) { "" }, textRect = RectF(rect.left + 18 + if (replyEmoji) 30f else 0f, rect.top + 32, rect.right - 8, rect.bottom - 7), textSize = 13f, textColor = secondary, lines = 1)
        }
        "forwarded" -> {
          icon(canvas, "forward", RectF(rect.left, rect.top, rect.left + 16, rect.top + 16), secondary)
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 22, rect.top, rect.right, rect.bottom), textColor = secondary)
        }
        "call" -> {
          icon(canvas, "phone", RectF(rect.left, rect.top, rect.left + 17, rect.top + 17), layout.palette.accent)
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 23, rect.top, rect.right, rect.bottom), textColor = layout.palette.text)
        }
        "pollOption" -> {
          drawPanel(canvas, rect, color)
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 14, rect.top + 12, rect.right - 14, rect.bottom - 10), lines = 8)
        }
        "panel" -> drawPanel(canvas, rect, color, block.background ?: 0)
        "link" -> {
          drawPanel(canvas, rect, color)
          val preview = objects(layout.data, "links").firstOrNull { item -> item.optString("url") == block.value }
          // Channel-style previews use a card layout with title, subtitle and status lines.
          if (preview?.optBoolean("channel") == true) {
            val imageUrl = preview.optString("preview")
            // Without a preview image, contacts show a circle with the title's first letter and
            // other channels a link icon.
            if (imageUrl.isEmpty()) {
              if (preview.optBoolean("contact")) {
                paint.color = alphaColor(color, 0.15f)
                drawCircle(rect.left + 34, rect.top + 40, 22f, paint)
                drawLabel(canvas, block, layout, rect, color, text = preview.optString("title").take(1).uppercase(Locale.ROOT), textRect = RectF(rect.left + 25, rect.top + 26, rect.left + 54, rect.top + 58), textSize = 22f, bold = true, lines = 1)
              } else {
                icon(canvas, "link", RectF(rect.left + 20, rect.centerY() - 12, rect.left + 44, rect.centerY() + 12), color)
              }
            }
            drawLabel(canvas, block, layout, rect, color, text = preview.optString("title"), textRect = RectF(rect.left + 68, rect.top + 14, rect.right - 26, rect.top + 36), textSize = 16f, bold = true, lines = 1)
            drawLabel(canvas, block, layout, rect, color, text = preview.optString("subtitle"), textRect = RectF(rect.left + 68, rect.top + 41, rect.right - 26, rect.top + 60), textSize = 13f, bold = false, textColor = secondary, lines = 1)
            drawLabel(canvas, block, layout, rect, color, text = preview.optString("status"), textRect = RectF(rect.left + 68, rect.top + 65, rect.right - 26, rect.top + 84), textSize = 13f, bold = false, lines = 1)
            // Contacts add a divider at 94 units and two buttons below it, matching the tap split
            // in onSingleTapConfirmed.
            if (preview.optBoolean("contact")) {
              paint.color = alphaColor(color, 0.1f)
              drawRect(rect.left + 12f, rect.top + 94f, rect.right - 12f, rect.top + 95f, paint)
              drawLabel(canvas, block, layout, rect, color, text = "Написать", textRect = RectF(rect.left + 16f, rect.top + 106f, rect.centerX() - 4f, rect.top + 130f), textSize = 14f, bold = true, lines = 1)
              drawLabel(canvas, block, layout, rect, color, text = "Добавить", textRect = RectF(rect.centerX() + 8f, rect.top + 106f, rect.right - 12f, rect.top + 130f), textSize = 14f, bold = true, lines = 1)
            }
          } else {
            icon(canvas, "link", RectF(rect.left + 12, rect.centerY() - 9, rect.left + 30, rect.centerY() + 9), color)
            drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 42, rect.top + 12, rect.right - 24, rect.bottom - 8))
          }
          icon(canvas, "chevron", RectF(rect.right - 19, rect.centerY() - 7, rect.right - 7, rect.centerY() + 7), secondary)
        }
        "post" -> {
          drawPanel(canvas, rect, color)
          icon(canvas, "file", RectF(rect.left + 12, rect.top + 13, rect.left + 30, rect.top + 31), color)
          val post = layout.data.optJSONObject("post")
          // The kind caption falls back to a fixed label when the post has none.
          drawLabel(canvas, block, layout, rect, color, text = post?.optString("kind", "Публикация") ?: "Публикация", textRect = RectF(rect.left + 38, rect.top + 15, rect.right - 12, rect.top + 33), textSize = 12f, textColor = secondary)
          val titleTop = rect.top + 42
          val title = post?.optString("title") ?: block.text
          drawLabel(canvas, block, layout, rect, color, text = title, textRect = RectF(rect.left + 14, titleTop, rect.right - 14, rect.bottom), textSize = 16f, bold = true, lines = 2)
          // The title's measured height, capped at 44 units, decides where the body starts.
          val titleHeight = textLayout(title, rect.width() - 28, 16f, bold = true).height
          // Each following line moves down by the height used above plus 8; the body counts at
          // most 60 units.
          var bodyTop = titleTop + min(44, titleHeight) + 8
          val body = post?.optString("text") ?: ""
          if (body.isNotEmpty()) {
            drawLabel(canvas, block, layout, rect, color, text = body, textRect = RectF(rect.left + 14, bodyTop, rect.right - 14, rect.bottom), textSize = 14f, lines = 3)
            bodyTop += min(60, textLayout(body, rect.width() - 28, 14f).height) + 8
          }
          drawLabel(canvas, block, layout, rect, color, text = post?.optString("author") ?: "", textRect = RectF(rect.left + 14, bodyTop, rect.right - 14, rect.bottom), textSize = 12f, textColor = secondary, lines = 1)
        }
        "file" -> {
          drawPanel(canvas, rect, color)
          // The badge is the uri's extension without query, upper-cased and cut to 5 characters,
          // or FILE when there is no dot; "doc.pdf?x" gives PDF.
          val badge = block.uri.substringBefore('?').substringAfterLast('.', "FILE").uppercase(Locale.ROOT).take(5)
          // Blocks taller than 85 units use the stacked layout; shorter ones put icon and text in
          // a row.
          if (rect.height() > 85f) {
            icon(canvas, "file", RectF(rect.left + 14, rect.top + 14, rect.left + 42, rect.top + 46), color)
            drawLabel(canvas, block, layout, rect, color, text = badge, textRect = RectF(rect.left + 14, rect.top + 54, rect.right - 12, rect.top + 73), textSize = 13f, bold = true, lines = 1)
            drawLabel(canvas, block, layout, rect, color, text = block.text, textRect = RectF(rect.left + 14, rect.top + 79, rect.right - 12, rect.bottom - 8), textSize = 11f, textColor = secondary, lines = 1)
          } else {
            icon(canvas, "file", RectF(rect.left + 10, rect.top + 10, rect.left + 32, rect.top + 34), color)
            drawLabel(canvas, block, layout, rect, color, text = block.text, textRect = RectF(rect.left + 42, rect.top + 6, rect.right - 44, rect.top + 24), textSize = 12f, lines = 1)
            drawLabel(canvas, block, layout, rect, color, text = badge, textRect = RectF(rect.left + 42, rect.top + 27, rect.right - 44, rect.bottom - 6), textSize = 10f, textColor = secondary, lines = 1)
          }
          // Files with a download entry show a check when cached or a download icon, plus a
          // progress ring while active.
          downloads[block.uri]?.let { download ->
            val iconName = if (download.optBoolean("cached")) "check" else "download"
            icon(canvas, iconName, RectF(rect.right - 30, rect.centerY() - 8, rect.right - 14, rect.centerY() + 8), color)
            if (download.optBoolean("active")) {
              paint.color = color
              paint.style = Paint.Style.STROKE
              paint.strokeWidth = 2f
              // The ring's sweep stays within 8 to 360 degrees.
              canvas.drawArc(RectF(rect.right - 33, rect.centerY() - 11, rect.right - 11, rect.centerY() + 11), -90f, (360 * download.optDouble("progress").toFloat()).coerceIn(8f, 360f), false, paint)
              paint.style = Paint.Style.FILL
            }
          }
        }
        "voice" -> {
          // A voice block is active when the current audio uri equals its own; only then are
          // loading, play state and position shown.
          val active = audio.optString("uri") == block.uri
          val playing = active && audio.optBoolean("playing")
          paint.color = alphaColor(color, 0.23f)
          drawCircle(rect.left + 20, rect.top + 20, 20f, paint)
          if (active && audio.optBoolean("loading")) {
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.5f
            paint.strokeCap = Paint.Cap.ROUND
            // The loading arc turns 0.36 degrees per millisecond, one turn a second, and repaints
            // every 32 ms while loading lasts.
            val rotation = (SystemClock.uptimeMillis() % 1_000L) * 0.36f
            canvas.drawArc(RectF(rect.left + 10, rect.top + 10, rect.left + 30, rect.top + 30), rotation, 260f, false, paint)
            paint.style = Paint.Style.FILL
            paint.strokeCap = Paint.Cap.BUTT
            postInvalidateDelayed(32L)
          } else {
            val iconName = if (playing) "pause" else "play"
            icon(canvas, iconName, RectF(rect.left + 11, rect.top + 11, rect.left + 29, rect.top + 29), color)
          }
          val waveform = layout.data.optJSONArray("waveform")
          val waveLeft = rect.left + 49
          val waveWidth = max(1f, rect.width() - 53)
          // One bar per 4 units of width, at least one; a 153-unit block gives a 100-unit wave and
          // 25 bars.
          val count = max(1, (waveWidth / 4).toInt())
          // Progress is position over duration, 0 for inactive blocks or a zero duration.
          val progress = if (active && audio.optDouble("duration") > 0) (audio.optDouble("position") / audio.optDouble("duration")).toFloat() else 0f
          for (i in 0 until count) {
            // Bars sample the waveform at i x length / count, defaulting to 0.20 for missing
            // values and 0.25 with no waveform at all.
            val level = if (waveform != null && waveform.length() > 0) {
              waveform.optDouble((i * waveform.length()) / count, 0.20).toFloat()
            } else 0.25f
            // Bar height runs from 3 to 20 units with the level clamped to 0..1.
            val height = 3 + level.coerceIn(0f, 1f) * 17
            // Bars at or before the playback position are fully opaque, later ones at 0.45.
            paint.color = alphaColor(color, if (i.toFloat() / count <= progress) 1f else 0.45f)
            val x = waveLeft + waveWidth * i / count
            drawRoundRect(RectF(x, rect.top + 12 - height / 2, x + 2, rect.top + 12 + height / 2), 1f, 1f, paint)
          }
          // Active blocks show the playback position, divided by 1000 before formatting; others
          // show the block's own text.
          val timestamp = if (active) time(audio.optDouble("position") / 1000) else block.text
          drawLabel(canvas, block, layout, rect, color, text = timestamp, textRect = RectF(waveLeft, rect.top + 26, rect.right, rect.bottom), textSize = 11f, textColor = secondary)
        }
        "comments" -> {
          drawPanel(canvas, rect, color, layout.palette.background)
          // Negative comment counts show as 0; the count box is at least 24 units wide.
          val count = max(0, layout.data.optInt("commentsCount", 0)).toString()
          val countPaint = TextPaint().apply { textSize = 14f; typeface = Typeface.DEFAULT_BOLD }
          val countWidth = max(24f, countPaint.measureText(count) + 8f)
          drawLabel(canvas, block, layout, rect, color, text = "Комментарии", textRect = RectF(rect.left + 39, rect.centerY() - 9, rect.right - 10 - countWidth - 8, rect.bottom), textSize = 14f, bold = true, textColor = layout.palette.accent, lines = 1)
          drawLabel(canvas, block, layout, rect, color, text = count, textRect = RectF(rect.right - 10 - countWidth, rect.centerY() - 9, rect.right - 8, rect.bottom), textSize = 14f, bold = true, textColor = layout.palette.accent, lines = 1)
          icon(canvas, "comments", RectF(rect.left + 12, rect.centerY() - 9, rect.left + 30, rect.centerY() + 9), layout.palette.accent)
        }
        "badge" -> {
          drawPanel(canvas, rect, color, alphaColor(Color.BLACK, 0.65f))
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 8, rect.top + 5, rect.right, rect.bottom), textColor = Color.WHITE)
        }
        "delivery" -> {
          val status = layout.data.optString("status")
          // Pending shows a clock, error an error mark, read messages a double check, everything
          // else a single check.
          val iconName = when {
            status == "pending" -> "clock"; status == "error" -> "error"; layout.data.optBoolean("read") -> "doubleCheck"; else -> "check"
          }
          icon(canvas, iconName, RectF(rect.right - 12, rect.top + 3, rect.right, rect.top + 13), secondary)
        }
        "time" -> {
          // The caption is measured so it stays right-aligned against the block's right edge.
          val text = expiryCaption(layout.data, block.text)
          val width = TextPaint().apply { textSize = block.size }.measureText(text)
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.right - width, rect.top, rect.right + 1, rect.bottom), textColor = secondary)
        }
        else -> drawLabel(canvas, block, layout, rect, color, textColor = if (block.type == "sender") layout.palette.accent else color)
      }
      restore()
    }
  }

    /**
     * Forwards to drawBlockLabel, defaulting text to the block's own text, or for time blocks the
     * expiry caption.
     */
    private fun drawLabel(canvas: Canvas, block: Block, layout: MessageLayout, rect: RectF, color: Int, text: String = if (block.type == "time") expiryCaption(layout.data, block.text) else block.text, textRect: RectF = rect, textSize: Float = block.size, bold: Boolean = block.bold, textColor: Int = color, lines: Int = Int.MAX_VALUE) = drawBlockLabel(block, layout, rect, color, this, canvas, text, textRect, textSize, bold, textColor, lines)

    /**
     * Panels default to the foreground colour at 0.11 alpha.
     */
    private fun drawPanel(canvas: Canvas, rect: RectF, color: Int, fill: Int = alphaColor(color, .11f)) = drawBlockPanel(color, this, canvas, rect, fill)

    /**
     * Draws one text label through a cached StaticLayout; text blocks also get link styling,
     * formats, quote backgrounds and holes for animated inline emoji.
     */
    private fun drawBlockLabel(block: Block, layout: MessageLayout, outer: RectF, color: Int, view: MessageCanvas, canvas: Canvas, label: String = if (block.type == "time") expiryCaption(layout.data, block.text) else block.text, rect: RectF = outer, size: Float = block.size, bold: Boolean = block.bold, textColor: Int = color, maxLines: Int = Int.MAX_VALUE) {
        // Every drawing parameter goes into the key, so the same block drawn with other text, rect
        // or style gets its own layout.
        val cacheKey = block.copy(RectF(rect), text = label, size = size, bold = bold, column = maxLines.toString(), color = textColor)
        // Only the current time label stays cached; older time layouts are dropped.
        if (block.type == "time")
            // Time labels change as expiry counts down, so stale time layouts are removed before
            // each lookup.
            view.texts.keys.filter { it.type == "time" && it != cacheKey }.forEach { view.texts.remove(it) }
        val staticLayout = view.texts.getOrPut(cacheKey) {
            textLayout(label, rect.width(), size, bold, textColor, maxLines, if (block.type == "text") layout.palette.accent else null, if (block.type == "text") objects(layout.data, "textLinks") else emptyList(), if (block.type == "text") objects(layout.data, "textFormats") else emptyList())
        }
        canvas.save()
        if (block.type == "text") {
            // Text is clipped out under inline emoji that have an animated drawable, so glyphs do
            // not show beneath them.
            layout.blocks.filter { it.value == "textEmoji" && view.animations.containsKey(it) }.forEach { canvas.clipOutRect(it.rect) }
        }
        canvas.translate(rect.left, rect.top)
        // Quote ranges get a tinted background and a bar on their left edge.
        if (block.type == "text") objects(layout.data, "quoteRanges").forEach { range ->
            val start = range.optInt("start").coerceIn(0, label.length)
            // Ranges are clamped to the label; start 5 with length 10 in a 12-character label
            // gives end 12, and empty ranges are skipped.
            val end = (start + range.optInt("length")).coerceIn(start, label.length)
            if (end > start) {
                val startLine = staticLayout.getLineForOffset(start)
                val endLine = staticLayout.getLineForOffset(end - 1)
                val top = staticLayout.getLineTop(startLine).toFloat()
                val bottom = staticLayout.getLineBottom(endLine).toFloat()
                // A single-line quote spans between the two offsets' x positions; multi-line
                // quotes span the widest line.
                val left = if (startLine == endLine) min(staticLayout.getPrimaryHorizontal(start), staticLayout.getPrimaryHorizontal(end)) else (startLine..endLine).minOf { staticLayout.getLineLeft(it) }
                val right = if (startLine == endLine) max(staticLayout.getPrimaryHorizontal(start), staticLayout.getPrimaryHorizontal(end)) else (startLine..endLine).maxOf { staticLayout.getLineRight(it) }
                view.paint.color = alphaColor(textColor, .14f)
                // The tinted background extends 14 units left of the text to leave room for the
                // bar drawn next.
                canvas.drawRoundRect(RectF(left - 14, top, right + 6, bottom), 5f, 5f, view.paint)
                view.paint.color = textColor
                canvas.drawRoundRect(RectF(left - 11, top + 2f, left - 8, bottom - 2f), 1.5f, 1.5f, view.paint)
            }
        }
        staticLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Fills a rounded rect, 12 units by default, using the shared paint.
     */
    private fun drawBlockPanel(color: Int, view: MessageCanvas, canvas: Canvas, rect: RectF, fill: Int = alphaColor(color, .11f), radius: Float = 12f) {
        view.paint.color = fill
        canvas.drawRoundRect(rect, radius, radius, view.paint)
    }

    /**
     * Icons are drawn on a 24-unit grid scaled to fit the target rect's shorter side and centred;
     * the paint ends in FILL style.
     */
    private fun icon(c: Canvas, name: String, r: RectF, color: Int) {
        // For example an 18 x 18 rect gives a scale of 0.75.
        val scale = min(r.width(), r.height()) / 24f
        c.save()
        c.translate(r.centerX() - 12 * scale, r.centerY() - 12 * scale)
        c.scale(scale, scale)
        // The shader is cleared because the bubble or avatar gradient may still be set on the
        // shared paint.
        paint.shader = null
        paint.color = color
        paint.strokeWidth = 1.8f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        when (name) {
            "reply" -> {
                iconLine(c, 10f, 5f, 3f, 11f, 10f, 17f)
                c.drawPath(Path().apply { moveTo(3f, 11f); cubicTo(15f, 8f, 21f, 11f, 21f, 20f) }, paint)
            }
            "forward" -> {
                iconLine(c, 14f, 4f, 21f, 10f, 14f, 16f)
                c.drawPath(Path().apply { moveTo(21f, 10f); cubicTo(8f, 7f, 3f, 11f, 3f, 20f) }, paint)
            }
            "download" -> {
                iconLine(c, 12f, 3f, 12f, 16f)
                iconLine(c, 6f, 10f, 12f, 16f, 18f, 10f)
                iconLine(c, 4f, 17f, 4f, 21f, 20f, 21f, 20f, 17f)
            }
            "link" -> {
                iconLine(c, 7f, 17f, 19f, 5f, 10f, 5f)
                iconLine(c, 19f, 5f, 19f, 14f)
            }
            "comments" -> {
                c.drawRoundRect(RectF(2f, 3f, 22f, 18f), 4f, 4f, paint)
                iconLine(c, 7f, 18f, 5f, 22f, 13f, 18f)
            }
            "phone" -> c.drawPath(Path().apply {
                moveTo(5f, 3f); lineTo(9f, 7f); lineTo(7f, 10f); quadTo(10f, 16f, 15f, 17f); lineTo(18f, 15f); lineTo(22f, 19f)
                quadTo(21f, 23f, 17f, 22f); quadTo(3f, 19f, 2f, 7f); quadTo(2f, 4f, 5f, 3f)
            }, paint)
            "play" -> {
                paint.style = Paint.Style.FILL
                c.drawPath(Path().apply { moveTo(6f, 3f); lineTo(21f, 12f); lineTo(6f, 21f); close() }, paint)
            }
            "pause" -> {
                paint.style = Paint.Style.FILL
                c.drawRoundRect(RectF(5f, 3f, 9f, 21f), 1f, 1f, paint)
                c.drawRoundRect(RectF(15f, 3f, 19f, 21f), 1f, 1f, paint)
            }
            "clock" -> {
                c.drawCircle(12f, 12f, 9f, paint)
                iconLine(c, 12f, 6f, 12f, 12f, 16f, 14f)
            }
            "chevron" -> iconLine(c, 8f, 4f, 16f, 12f, 8f, 20f)
            "check", "doubleCheck" -> {
                iconLine(c, 3f, 12f, 8f, 17f, 20f, 5f)
                if (name == "doubleCheck") iconLine(c, 12f, 17f, 24f, 5f)
            }
            "error" -> {
                c.drawCircle(12f, 12f, 9f, paint)
                iconLine(c, 12f, 6f, 12f, 13f)
                c.drawPoint(12f, 17f, paint)
            }
            else -> {
                // Any unknown name draws the file icon.
                iconLine(c, 5f, 2f, 15f, 2f, 20f, 7f, 20f, 22f, 5f, 22f, 5f, 2f)
                iconLine(c, 15f, 2f, 15f, 8f, 20f, 8f)
                iconLine(c, 8f, 13f, 16f, 13f)
                iconLine(c, 8f, 17f, 15f, 17f)
            }
        }
        paint.style = Paint.Style.FILL
        c.restore()
    }

    // Draws a polyline through the given x, y pairs.
    private fun iconLine(canvas: Canvas, vararg values: Float) =
        canvas.drawPath(Path().apply { moveTo(values[0], values[1]); for (i in 2 until values.size step 2) lineTo(values[i], values[i + 1]) }, paint)

    private fun drawReactionBurst(canvas: Canvas) = Unit

    /**
     * Per-uri upload overlay state; target starts at -1 so the first update always animates.
     */
    private class UploadVisual(
        val index: Int,
        var alpha: Float = 0f,
        var progress: Float = 0f,
        var target: Float = -1f,
        var shown: Boolean = false,
        var animator: ValueAnimator? = null
    )
}
