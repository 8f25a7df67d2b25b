package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.util.LruCache
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.request.target.CustomTarget
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class MessageCanvas(context: Context) : FrameLayout(context) {
  companion object {
    /**
     * Two threads shared by every canvas for effect loading.
     */
    private val mediaExecutor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val compositionCache = LruCache<String, LottieComposition>(24)
    /**
     * At most one canvas at a time owns the on-screen reaction effect.
     */
    private var reactionOwner: WeakReference<MessageCanvas>? = null
  }
  private val density = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val texts = HashMap<Block, StaticLayout>()
  private val bitmaps = HashMap<Block, Bitmap>()
  private val targets = ArrayList<CustomTarget<Bitmap?>>()
  private val animations = HashMap<Block, LottieDrawable>()

  private var rowKey = ""
  private val queuedEmojiReplay = HashSet<String>()
  var geometry: MessageLayout? = null
    private set
  private var swipe = 0f
  @Volatile
  private var generation = 0
  private var pulseValue = 1f
  private var audio = JSONObject()
  var downloads: Map<String, JSONObject> = mapOf()
    private set
  var topInset = 0f
  var bottomInset = 0f
  private var stickyBottomInset = 0f
  private var heightDelta = 0f
  private var horizontal = false
  private var vertical = false
  private var downX = 0f
  private var downY = 0f
  private val onceElapsed = HashMap<String, Long>()
  private val animationElapsed = HashMap<Block, Long>()
  private val animationTick = HashMap<Block, Long>()
  private val animationStarted = HashMap<Block, Long>()
  private var lastTgsPaint = 0L
  private var inlineVideo: InlineVideo? = null
  private var inlineBlock: Block? = null
  private var inlineUri = ""
  private var expandedVideo: ((String, String, Map<String, String>) -> InlineVideo?)? = null
  private var playbackPaused = false
  private var pauseTarget = 0f
  private var controlPause = 0f
  private var controlAnimator: ValueAnimator? = null
  private var runAvatarY: Float? = null
  var runAvatarVisible = true
    private set
  var onAvatarReady: (() -> Unit)? = null
  private var mediaMoving = false
  private var effectView: LottieAnimationView? = null
  private var effectToken = 0
  private var effectFollow: Runnable? = null
  private var effectHost: ViewGroup? = null
  private var pulse: ValueAnimator? = null
  private var resize: ValueAnimator? = null
  private var resizeFrom: MessageLayout? = null
  private var resizeProgress = 1f
  private var metadataAnimator: ValueAnimator? = null
  private var metadataFrom: MessageLayout? = null
  private var metadataHidden = false
  private var metadataOpacity = 1f
  private var menuHidden = false
  private var messageSelected = false
  private var lastHighlight = false
  private var tintValue = 0f
  private var hiddenEmojiKey: String? = null
  private var capturingRemoval = false
  private var selectionAnimator: ValueAnimator? = null
  private var burstTask: Runnable? = null
  var selecting = false
    private set
  var onAction: ((String, String) -> Unit)? = null
  var isFloatingNote: (() -> Boolean)? = null
  private var selectionProgress = 0f
  private val uploadVisuals = HashMap<String, UploadVisual>()
  private var swipeAnimator: ValueAnimator? = null

  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
      val layout = geometry ?: return false
      // Touch point in layout units, relative to the content top.
      val x = e.x / density
      val y = e.y / density - topInset
      val avatar = layout.blocks.firstOrNull { it.type == "avatar" && it.action == "profile" }
      if (avatar != null) {
        val rect = RectF(avatar.rect)
        rect.offset(0f, avatarShift(layout, avatar))
        if (runAvatarVisible && rect.contains(x, y)) {
          onAction?.invoke("profile", avatar.value)
          return true
        }
      }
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
        val text = textLayout(
          textBlock.text, textBlock.rect.width(), textBlock.size, textBlock.bold,
          formats = objects(layout.data, "textFormats")
        )
        val line = text.getLineForVertical((y - textBlock.rect.top).toInt())
        val offsetX = x - textBlock.rect.left
        // Taps in the blank space past a line's end or start are ignored, so they do not land on
        // that line's edge character.
        if (offsetX >= text.getLineLeft(line) && offsetX <= text.getLineRight(line)) {
          val offset = text.getOffsetForHorizontal(line, offsetX)
          val link = objects(layout.data, "textLinks").firstOrNull {
            offset >= it.optInt("start") && offset < it.optInt("start") + it.optInt("length")
          }
          if (link != null) {
            onAction?.invoke("link", link.optString("url"))
            return true
          }
          val mention = mentionRegex.findAll(textBlock.text).firstOrNull { offset in it.range }
          if (mention != null) {
            onAction?.invoke("mention", mention.value)
            return true
          }
        }
      }
      // Topmost actionable block under the touch wins.
      val target = layout.blocks.lastOrNull {
        it.action.isNotEmpty() && it.rect.contains(x, y) && !(metadataHidden && it.action == "reaction")
      }
      if (target != null) {
        if (target.action == "link") {
          val link = objects(layout.data, "links").firstOrNull { it.optString("url") == target.value }
          // Contact cards split the area 94 dp below the block's top: the left half writes, the
          // right half adds.
          if (link != null && link.optBoolean("contact") && y >= target.rect.top + 94) {
            onAction?.invoke("link", target.value + if (x < target.rect.centerX()) "#write" else "#add")
            return true
          }
        }
        val media = objects(layout.data, "media").firstOrNull { it.optInt("index").toString() == target.value }
        var downloading = false
        if (target.type == "video" || target.type == "video_note") {
          val download = media?.optString("uri")?.let { downloads[it] }
          if (download != null && download.optBoolean("active")) downloading = true
        }
        // A video that is still downloading reports "media" instead of its own action.
        onAction?.invoke(if (downloading) "media" else target.action, target.value)
        return true
      }
      return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
      val layout = geometry ?: return false
      if (layout.data.optString("status") in listOf("pending", "error")) return true
      if (layout.kind == "message" && layout.bubble.contains(e.x / density, e.y / density - topInset)) {
        onAction?.invoke(if (selecting) "select" else "quickReaction", "")
      }
      return true
    }

    override fun onLongPress(e: MotionEvent) {
      val layout = geometry ?: return
      // No menu once the touch has turned into a horizontal or vertical drag.
      if (horizontal || vertical) return
      if (pulse?.isRunning == true) return
      if (layout.kind == "message" && layout.bubble.contains(e.x / density, e.y / density - topInset)) {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onAction?.invoke(if (selecting) "select" else "menu", "")
      }
    }

    // Returning true here is needed for the detector to see the rest of the gesture.
    override fun onDown(e: MotionEvent): Boolean = true
  })

  init {
    // FrameLayout skips onDraw by default.
    setWillNotDraw(false)
    isClickable = true
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
  }

  private var controlOpacity = 1f
  private var controlTarget = 1f

  private fun stopReactionBurst() {
    effectFollow?.let(::removeCallbacks)
    effectFollow = null
    // Bumping the token invalidates any burst that is still delayed, loading or waiting on the
    // main thread, since each one compares the token it captured.
    effectToken += 1
    burstTask?.let(::removeCallbacks)
    burstTask = null
    val view = effectView
    val parent = effectHost
    effectView = null
    effectHost = null
    // The shared owner is cleared only when it points at this canvas, so another row's running
    // effect is left alone.
    if (reactionOwner?.get() === this) reactionOwner = null
    if (view != null) {
      // Listeners go first so that cancelling does not run the burst's remove callback, which
      // would drop the view at once and skip the fade below.
      view.removeAllAnimatorListeners()
      view.cancelAnimation()
      view.animate().cancel()
      // The host is captured before the fields are cleared, so the 120 ms fade still knows which
      // overlay to remove the view from.
      view.animate().alpha(0f).setDuration(120).withEndAction { parent?.overlay?.remove(view) }.start()
    }
  }

  private fun visibleForBurst(): Boolean {
    val rect = Rect()
    // Needs at least 24 dp of the row on screen, e.g. more than 48 px at density 2, so a barely
    // visible row plays no burst.
    return isAttachedToWindow && isShown && windowVisibility == View.VISIBLE &&
      getLocalVisibleRect(rect) && rect.height() > 24 * density
  }

  private fun queueReactionBurst(emoji: String, key: String) {
    burstTask?.let(::removeCallbacks)
    val token = effectToken
    val task = Runnable {
      val current = geometry ?: return@Runnable
      // A rebind changes rowKey, so a task queued for the previous message stops here.
      if (effectToken != token || rowKey != key || !current.data.optBoolean("animateReactions") || !visibleForBurst()) return@Runnable
      val source = if (emoji == "__message") current.data.optString("emojiEffectUri")
      else objects(current.data, "reactions").firstOrNull { it.optString("text") == emoji }?.optString("effectUri")
      // Only http or https sources are loaded; anything else ends the burst quietly.
      val uri = source?.takeIf { it.startsWith("http") } ?: return@Runnable
      val load = Runnable {
        val composition = loadEffect(context, uri) ?: return@Runnable
        compositionCache.put(uri, composition)
        // Loading may run on the executor, so the view work is posted back to the main thread, and
        // the row is checked again because it may have been rebound meanwhile.
        main.post {
          if (effectToken != token || rowKey != key || !visibleForBurst()) return@post
          (rootView as? ViewGroup)?.let { host ->
            val owner = WeakReference(this)
            ReactionEffectPool.enqueue("$key:$emoji") {
              val canvas = owner.get() ?: return@enqueue null
              if (canvas.rowKey != key || !canvas.visibleForBurst()) return@enqueue null
              // The listener below needs remove before the view exists, so it starts as a no-op
              // and is replaced once the view is built.
              var remove = {}
              val view = LottieAnimationView(host.context).apply {
                isClickable = false
                isFocusable = false
                background = null
                setComposition(composition)
                val size = 104 * density
                // Overlay coordinates are in pixels: canvas position plus swipe offset plus the
                // bubble's left edge in dp times density.
                x = canvas.x + canvas.swipe + current.bubble.left * density
                // The 104 dp view starts 82 dp above the bubble bottom, so it hangs 22 dp below
                // it; at density 2 that is a 208 px view starting 164 px up.
                y = canvas.y + (canvas.topInset + current.bubble.bottom) * density - 82 * density
                layoutParams = FrameLayout.LayoutParams(size.toInt(), size.toInt())
                addAnimatorListener(object : android.animation.AnimatorListenerAdapter() {
                  override fun onAnimationEnd(animation: android.animation.Animator) = remove()
                  override fun onAnimationCancel(animation: android.animation.Animator) = remove()
                })
              }
              remove = {
                view.removeAllAnimatorListeners()
                view.repeatCount = 0
                view.cancelAnimation()
                host.overlay.remove(view)
                if (canvas.effectView === view) { canvas.effectView = null; canvas.effectHost = null }
                if (reactionOwner?.get() === canvas) reactionOwner = null
              }
              host.overlay.add(view)
              canvas.effectView = view
              canvas.effectHost = host
              reactionOwner = owner
              view.post {
                if (canvas.effectHost === host) if (reactionOwner?.get() === canvas) view.playAnimation()
                else remove()
              }
              // The pool cancels an effect through this handle, which runs the same cleanup as a
              // natural end.
              object : DrawCancelable { override fun cancel() = remove() }
            }
          }
        }
      }
      // A cached composition is used inline, with no executor hop.
      if (compositionCache[uri] != null) load.run() else mediaExecutor.execute(load)
    }
    burstTask = task
    // A new burst replaces the pending one and fires after 120 ms.
    postDelayed(task, 120)
  }


}
