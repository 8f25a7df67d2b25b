package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.FrameLayout
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max

class MessageCanvas(context: Context) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    private var downX = 0f
    private var downY = 0f
    /**
     * Read from executor threads, so the check in the parse task sees each new generation bumped
     * on the main thread.
     */
    @Volatile
    private var generation = 0
    private var geometry: MessageLayout? = null
    private var horizontal = false
    private var messageSelected = false
    var onAction: ((String, String) -> Unit)? = null
    var onAvatarReady: (() -> Unit)? = null
    private var selecting = false
    private var swipe = 0f
    private var swipeAnimator: ValueAnimator? = null
    private var topInset = 0f
    private var vertical = false
    private val bitmaps = HashMap<Block, Bitmap>()
    private val targets = ArrayList<CustomTarget<Bitmap>>()
    private val animations = HashMap<Block, LottieDrawable>()
    private val animationStarted = HashMap<Block, Long>()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onAction?.invoke(if (selecting) "select" else "open", "")
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            onAction?.invoke("menu", "")
        }
    })

    private fun loadMedia() {
        val data = geometry ?: return
        // A load that is already in flight or done is not restarted. The targets and animations it
        // made still apply.
        if (targets.isNotEmpty() || animations.isNotEmpty()) return
        // Each load takes a new token. Callbacks from an older token are dropped, so they can't
        // write into this view after it has been reused.
        generation += 1
        val token = generation
        data.blocks.filter { it.uri.isNotEmpty() && (it.type == "image" || it.type == "video" || it.type == "video_note" || it.type == "avatar" || it.type == "sticker" || it.type == "stillSticker") }.forEach { block ->
            val staticUri = block.uri.substringBefore('?').lowercase(Locale.ROOT)
            if (staticUri.endsWith(".tgs") || staticUri.endsWith(".json")) {
                // Swaps only an extension that ends the path or comes just before the query. For
                // example, "a.TGS?x=1" becomes "a.webp?x=1" and serves as a still frame while the
                // animation parses.
                val staticUrl = block.uri.replace(Regex("""\.(tgs|json)(?=\?|$)""", RegexOption.IGNORE_CASE), ".webp")
                val fallback = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Once the animation is attached, a late still frame must not be stored.
                        if (generation != token || animations[block] != null) return
                        bitmaps[block] = resource
                        invalidate()
                        if (block.type == "avatar" && block.action == "profile") onAvatarReady?.invoke()
                    }

                    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                        bitmaps.remove(block)
                    }
                }
                // textEmoji blocks get no still fallback and show only once the animation
                // attaches.
                if (block.value != "textEmoji") {
                    targets.add(fallback)
                    nativeImageRequests(context)
                        .asBitmap()
                        .load(MediaCacheIdentity.model(staticUrl))
                        .into(fallback)
                }
                // A cache hit attaches at once on the calling thread, with no executor round trip.
                val cached = compositionCache[MediaCacheIdentity.key(block.uri)]
                if (cached != null) {
                    attachComposition(token, block, cached)
                    return@forEach
                }
                mediaExecutor.execute {
                    // Skips parsing for work that went stale while it sat in the queue.
                    if (generation != token) return@execute
                    val composition = runCatching {
                        StickerComposition.parse(VectorSources.raw(context, block.uri))
                    }.getOrNull() ?: return@execute
                    compositionCache.put(MediaCacheIdentity.key(block.uri), composition)
                    // Drawables and the maps are touched only on the main thread.
                    main.post { attachComposition(token, block, composition) }
                }
                return@forEach
            }
            val headerBuilder = LazyHeaders.Builder()
            block.headers.forEach { (name, value) -> headerBuilder.addHeader(name, value) }
            val headers = headerBuilder.build()
            // Block rects are in dp. A size of at least 1px keeps a zero-sized rect from being
            // passed as the target size.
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
            val preview = Uri.parse(block.uri)
                .takeIf { it.path == "/api/stickers/preview" }
                ?.getQueryParameter("path")
                ?.replace(Regex("""\.(tgs|json)$""", RegexOption.IGNORE_CASE), ".webp")
            if (preview != null) {
                val previewUrl = if (preview.startsWith("http")) preview else "${Uri.parse(block.uri).scheme}://${Uri.parse(block.uri).encodedAuthority}/${preview.trimStart('/')}"
                // The preview loads only if the main request fails.
                val previous = mainRequest.error(
                    nativeImageRequests(context).asBitmap().load(MediaCacheIdentity.model(previewUrl))
                )
                previous.into(target)
            } else {
                mainRequest.into(target)
            }
        }
    }

    private fun attachComposition(token: Int, block: Block, composition: LottieComposition) {
        if (generation != token || !isAttachedToWindow) return
        try {
            // A profile avatar shows only its first frame, drawn once into a 28dp bitmap, so it
            // never animates.
            if (block.type == "avatar" && block.action == "profile") {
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
                // Frame invalidations reach this view only because verifyDrawable accepts these
                // drawables.
                callback = this@MessageCanvas
                progress = 0f
            }
            animations[block] = drawable
            animationStarted[block] = SystemClock.uptimeMillis()
            invalidate()
            if (block.type == "avatar" && block.action == "profile") onAvatarReady?.invoke()
        } catch (error: RuntimeException) {
            animations.remove(block)?.apply { stop(); callback = null }
            compositionCache.remove(MediaCacheIdentity.key(block.uri))
            Log.w("NechatSticker", "Cannot attach sticker composition", error)
            invalidate()
        }
    }

    /**
     * Without this, invalidateDrawable ignores the Lottie drawables and they never advance.
     */
    override fun verifyDrawable(who: android.graphics.drawable.Drawable): Boolean {
        if (animations.values.any { it === who }) return true
        return super.verifyDrawable(who)
    }

    override fun performClick(): Boolean {
        super.performClick()
        onAction?.invoke(if (selecting) "select" else "open", "")
        return true
    }

    override fun performLongClick(): Boolean {
        onAction?.invoke("menu", "")
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touch math runs in dp.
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
                // The direction is fixed once movement passes 8dp. A swipe counts only if it is
                // leftward, at least 1.5 times wider than tall, on a "message", and not while
                // selecting.
                if (!horizontal && !vertical && max(abs(dx), abs(dy)) > 8f) {
                    horizontal = abs(dx) > abs(dy) * 1.5f && dx < 0 && geometry?.kind == "message" && !selecting
                    vertical = !horizontal
                }
                if (horizontal) {
                    // Keeps the scrolling parent from taking over the gesture mid-swipe.
                    parent.requestDisallowInterceptTouchEvent(true)
                    // The offset is clamped to 0..-85dp, and releasing past -55dp triggers reply.
                    swipe = dx.coerceIn(-85f, 0f)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // While selecting, a tap that moved less than 8dp on a message toggles selection
                // instead of opening it.
                if (selecting && !horizontal && !vertical && event.actionMasked == MotionEvent.ACTION_UP && abs(x - downX) < 8f && abs(y - downY) < 8f && geometry?.kind == "message") {
                    messageSelected = !messageSelected
                    invalidate()
                    onAction?.invoke("select", "")
                    return true
                }
                if (horizontal) {
                    if (event.actionMasked == MotionEvent.ACTION_UP && swipe < -55f) {
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        onAction?.invoke("reply", "")
                    }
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
        if (!horizontal && !vertical && !selecting) {
            gestures.onTouchEvent(event)
        } else {
            // Once a drag or selection begins, the detector gets a cancel so a pending tap or
            // long-press can't fire.
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            gestures.onTouchEvent(cancel)
            cancel.recycle()
        }
        // Always consumed, so MOVE and UP keep arriving after DOWN.
        return true
    }

    var menuHidden = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun draw(canvas: Canvas) {
        val data = geometry
        if (menuHidden && data != null) {
            // Even-odd fill leaves the bubble (plus 1dp around it) out of the clip.
            val path = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addRect(
                    (data.bubble.left - 1f) * density,
                    (data.bubble.top + topInset - 1f) * density,
                    (data.bubble.right + 1f) * density,
                    (data.bubble.bottom + topInset + 1f) * density,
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

    companion object {
        // Shared process-wide resources for message media.
        private val main = Handler(Looper.getMainLooper())
        /**
         * Two threads are shared by every canvas, and the cache holds up to 24 parsed compositions
         * across all messages.
         */
        private val mediaExecutor: ExecutorService = Executors.newFixedThreadPool(2)
        private val compositionCache = LruCache<String, LottieComposition>(24)
    }
}
