package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.StaticLayout
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.request.target.CustomTarget
import kotlin.math.ceil

// This part of the MessageCanvas class covers binding a message row, highlighting,
// resize animations, measuring, and releasing media.
// Members used here but declared in other parts of the class:
// private fun stopReactionBurst()
// private fun visibleForBurst(): Boolean
// private fun queueReactionBurst(emoji: String, key: String)
// private fun clearUploads()
// fun updatePlayback()
// private fun clearPlayback()
// private fun placeVideo()
// private fun loadMedia()
class MessageCanvas(context: Context) : FrameLayout(context) {
    internal val density = resources.displayMetrics.density
    private var geometry: MessageLayout? = null
    private var topInset = 0f
    private var bottomInset = 0f
    private val texts = HashMap<Block, StaticLayout>()
    private val bitmaps = HashMap<Block, Bitmap>()
    private val targets = ArrayList<CustomTarget<Bitmap>>()
    private val animations = HashMap<Block, LottieDrawable>()
    private val queuedEmojiReplay = HashSet<String>()
    private val onceElapsed = HashMap<String, Long>()
    private val animationElapsed = HashMap<Block, Long>()
    private val animationTick = HashMap<Block, Long>()
    private val animationStarted = HashMap<Block, Long>()
    private var lastTgsPaint = 0L
    @Volatile
    private var generation = 0
    private var rowKey = ""
    private var lastHighlight = false
    private var pulse: ValueAnimator? = null
    private var pulseValue = 1f
    private var tintValue = 0f
    private var swipe = 0f
    private var swipeAnimator: ValueAnimator? = null
    private var controlAnimator: ValueAnimator? = null
    private var selectionAnimator: ValueAnimator? = null
    private var metadataAnimator: ValueAnimator? = null
    private var metadataHidden = false
    private var metadataOpacity = 1f
    private var metadataFrom: MessageLayout? = null
    private var resize: ValueAnimator? = null
    private var resizeFrom: MessageLayout? = null
    private var resizeProgress = 1f
    private var heightDelta = 0f
    private var mediaMoving = false
    private var hiddenEmojiKey: String? = null

    fun bind(key: String, value: MessageLayout, top: Float, bottom: Float) {
        val previous = geometry
        val sameRow = rowKey == key
        if (!sameRow) hiddenEmojiKey = null
        // Computed before geometry is replaced, since it compares against the previous data. A
        // reaction absent before counts as 0, so a new reaction or a count going from 2 to 3 picks
        // that emoji for a burst.
        val burstEmoji = if (sameRow && previous != null && visibleForBurst()) {
            objects(value.data, "reactions").firstOrNull { reaction ->
                val oldCount = objects(previous.data, "reactions")
                    .firstOrNull { it.optString("text") == reaction.optString("text") }
                    ?.optInt("count") ?: 0
                reaction.optInt("count") > oldCount
            }?.optString("text")
        } else null
        if (rowKey != key || !value.data.optBoolean("animateReactions")) stopReactionBurst()
        // Identity, not equality: rebinding the same row with a new MessageLayout instance still
        // reloads media, while passing the same instance keeps everything loaded.
        val replacePayload = !sameRow || geometry !== value
        if (!sameRow) clearUploads()
        if (replacePayload) {
            // On the same row, playback and play-once progress survive the reload; only a
            // different row resets them.
            releaseMedia(keepRuntime = sameRow)
            generation++
            texts.clear()
            lastHighlight = false
            pulse?.cancel()
            pulseValue = 1f
            swipeAnimator?.cancel()
            swipe = 0f
        }
        val hideMetadata = objects(value.data, "media").any {
            it.optString("type") == "video_note" && it.optBoolean("expanded")
        }
        if (!sameRow) {
            metadataAnimator?.cancel()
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
        // Must run before geometry is overwritten, so metadataFrom keeps the layout from just
        // before metadata was hidden.
        if (hideMetadata && !metadataHidden && sameRow) metadataFrom = geometry
        if (!hideMetadata || !sameRow) metadataFrom = null
        metadataHidden = hideMetadata
        rowKey = key
        geometry = value
        topInset = top
        bottomInset = bottom
        contentDescription = listOf(
            value.data.optString("sender"),
            value.data.optString("forwarded"),
            value.data.optString("reply"),
            value.data.optString("text"),
            value.data.optString("call"),
            value.data.optString("time"),
        ).filter { it.isNotEmpty() }.joinToString(". ")
        // Detached views get their media from onAttachedToWindow instead.
        if (replacePayload && isAttachedToWindow) loadMedia()
        requestLayout()
        invalidate()
        if (sameRow && previous != null) {
            val oldStickerKey = previous.data.optString("emojiInteraction")
            val stickerKey = value.data.optString("emojiInteraction")
            // optString yields the text "null" for a JSON null, so that value is not treated as a
            // new interaction.
            if (stickerKey.isNotEmpty() && stickerKey != "null" && stickerKey != oldStickerKey) {
                val sticker = value.blocks.firstOrNull { it.type == "sticker" && it.action != "reaction" }
                if (sticker != null) {
                    val playOnce = value.data.optBoolean("emojiPlayOnce")
                    val elapsed = if (playOnce) onceElapsed[sticker.uri] ?: 0L else animationElapsed[sticker] ?: 0L
                    val duration = animations[sticker]?.composition?.duration ?: 0f
                    // A play-once sticker that never started or already finished restarts from
                    // scratch instead of being replayed.
                    if (elapsed > 0L && (!playOnce || elapsed < duration)) {
                        // Looping stickers resume at elapsed modulo duration, e.g. 4500 ms into a
                        // 2000 ms animation resumes at 500. The floor of 1 avoids a zero divisor
                        // when the duration truncates to 0.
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
                queueReactionBurst(emoji, key)
            }
        }
    }

    fun highlight(active: Boolean) {
        // Repeating the same state does not restart the pulse.
        if (active == lastHighlight) return
        lastHighlight = active
        pulse?.cancel()
        pulseValue = 1f
        if (active) {
            pulse = ValueAnimator.ofFloat(1f, .4f, 1f).apply {
                duration = 440
                // Three repeats mean four runs, 1760 ms in all.
                repeatCount = 3
                addUpdateListener {
                    pulseValue = it.animatedValue as Float
                    // Maps pulse 1 to tint 0 and pulse 0.4 to tint 1, e.g. pulse 0.7 gives tint
                    // 0.5.
                    tintValue = (1f - pulseValue) / .6f
                    invalidate()
                }
                start()
            }
        }
        if (!active) tintValue = 0f
        invalidate()
    }

    fun animateResize(from: MessageLayout) {
        val target = geometry ?: return
        resize?.cancel()
        resizeFrom = from
        resizeProgress = 0f
        heightDelta = from.height - target.height
        resize = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 280
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                resizeProgress = it.animatedValue as Float
                // Shrinks linearly in progress: from 120 to 100 gives a delta of 20 at 0 and 10 at
                // 0.5.
                heightDelta = (from.height - target.height) * (1 - resizeProgress)
                placeVideo()
                invalidate()
            }
            start()
        }
    }

    fun setResizeFrame(from: MessageLayout, progress: Float) {
        resize?.cancel()
        resize = null
        resizeFrom = from
        resizeProgress = progress
        // Without geometry the delta is 0.
        heightDelta = (from.height - (geometry?.height ?: from.height)) * (1 - progress)
        placeVideo()
        invalidate()
    }

    fun finishResize() {
        resize?.cancel()
        heightDelta = 0f
        resizeProgress = 1f
        resizeFrom = null
        invalidate()
    }

    fun setMoving(value: Boolean) {
        if (mediaMoving == value) return
        mediaMoving = value
        animationTick.clear()
        if (!value) invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is in dp and converted to pixels, rounded up. For example, 40 + 4 + 4 dp at
        // density 2.625 gives 126 px. With no geometry, 1 dp is used.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), ceil(((geometry?.height ?: 1f) + topInset + bottomInset) * density).toInt())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadMedia()
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        stopReactionBurst()
        clearUploads()
        metadataAnimator?.cancel()
        // A cancelled fade would leave opacity mid-way; snap it to the value matching
        // metadataHidden.
        metadataOpacity = if (metadataHidden) 0f else 1f
        selectionAnimator?.cancel()
        controlAnimator?.cancel()
        releaseMedia()
        pulse?.cancel()
        swipeAnimator?.cancel()
        // Leaves the view at its final size if it is attached again.
        finishResize()
        super.onDetachedFromWindow()
    }

    override fun invalidateDrawable(drawable: Drawable) {
        if (drawable is LottieDrawable) {
            val now = SystemClock.uptimeMillis()
            val fps = geometry?.data?.optInt("tgsFps", 60) ?: 60
            // Any fps other than 30 is throttled to 16 ms. For example, at 60 fps with the last
            // paint 10 ms ago, the redraw is posted 6 ms later instead of painting now.
            val interval = if (fps == 30) 33L else 16L
            val delay = interval - (now - lastTgsPaint)
            if (delay > 0) {
                postInvalidateDelayed(delay)
                return
            }
            lastTgsPaint = now
        }
        super.invalidateDrawable(drawable)
    }

    private fun releaseMedia(keepRuntime: Boolean = false) {
        if (!keepRuntime) {
            clearPlayback()
            onceElapsed.clear()
            queuedEmojiReplay.clear()
        }
        generation++
        for (target in targets) {
            nativeImageRequests(context).clear(target)
        }
        targets.clear()
        bitmaps.clear()
        animations.values.forEach {
            it.stop()
            // Dropping the callback keeps stopped drawables from invalidating this view.
            it.callback = null
        }
        animations.clear()
        animationElapsed.clear()
        animationTick.clear()
        animationStarted.clear()
    }
}
