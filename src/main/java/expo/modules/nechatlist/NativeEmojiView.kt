/*
 * Shows an emoji or sticker as a still preview bitmap loaded with Glide, and hands animated
 * playback to VectorFrames, which sends frames back through showFrame and completeFrame. Property
 * setters and lifecycle callbacks all lead into update, which attaches to or detaches from
 * VectorFrames based on eligibility and the frame key. While a preview for a playing item is on
 * screen, a shared background pool traces an outline from its opaque pixels, and StickerOutline
 * shows that outline in place of the preview until the first frame fades in. A generation counter
 * drops preview and outline results that arrive after the source has changed.
 */
package expo.modules.nechatlist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NativeEmojiView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  var uri: String = ""
    set(value) {
      // Assigning the same uri returns early, so repeated sets keep the current preview and frame
      // entry.
      if (field == value) return
      field = value
      reset()
      loadPreview()
      update()
    }
  var previewUri: String = ""
    set(value) {
      field = value
      loadPreview()
    }
  var fps: Int = 30
    set(value) {
      field = value
      update()
    }

  var emojiTint: String = ""
    set(value) {
      field = value
      // An unrecognised tint gives null, which clears any filter on both images.
      val filter = emojiColorFilter(value)
      raster.colorFilter = filter
      preview.colorFilter = filter
    }

  var playing = false
    set(value) {
      field = value
      update()
    }

  var replayKey: String = ""
    set(value) {
      // Replay needs both the old and the new key to be non-empty and different, so the first
      // assignment from empty only records the key.
      val replay = field.isNotEmpty() && value.isNotEmpty() && field != value
      field = value
      if (replay) {
        completed = false
        playing = true
        VectorFrames.restart(this)
        update()
      }
    }

  var playOnce = false
    set(value) {
      // Toggling playOnce changes frameKey to a per-instance key, so the entry is dropped and the
      // preview is reloaded.
      if (field == value) return
      field = value
      completed = false
      reset()
      loadPreview()
      update()
    }

  var primePausedFrame = false
    set(value) {
      field = value
      update()
    }

  private val preview = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
  private val outline = StickerOutline(context)
  private val raster = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
  private var entry: VectorFrames.Entry? = null
  private var previewGeneration = 0
  private var previewTarget: CustomTarget<Bitmap>? = null
  private var showing = false
  private var completed = false
  /**
   * playOnce keys include this view's identity hash, so they differ for each instance; playing
   * keys depend only on uri and size, and paused keys add a still suffix.
   */
  internal val frameKey: String get() = if (playOnce) "$uri|$frameSize|once:${System.identityHashCode(this)}" else if (playing) "$uri|$frameSize" else "$uri|$frameSize|still"
  internal fun completeFrame() { completed = true; update() }
  /**
   * The larger side is rounded up to a multiple of 32 and clamped to 32..512; for example, 70x40
   * gives (70+31)/32*32 = 96, 600 gives 512, and 0 gives 32.
   */
  internal val frameSize: Int get() = ((maxOf(width, height) + 31) / 32 * 32).coerceIn(32, 512)
  private val visibleBounds = Rect()
  private var lastEligibility = false
  /**
   * Needs playback that is not yet complete, or a paused frame still to be primed, plus
   * attachment, visibility, a nonzero size, a uri and some area on screen; getGlobalVisibleRect
   * also fills visibleBounds.
   */
  internal val eligible: Boolean get() = VectorFrames.foreground && ((playing && !completed) || (primePausedFrame && !showing)) && isAttachedToWindow && windowVisibility == View.VISIBLE && isShown && width > 0 && height > 0 && uri.isNotEmpty() && getGlobalVisibleRect(visibleBounds)
  /**
   * Checks eligibility before every draw and calls update only when it changes, such as when the
   * view scrolls off screen; returning true lets the draw go ahead.
   */
  private val visibilityObserver = ViewTreeObserver.OnPreDrawListener {
    val current = eligible
    if (current != lastEligibility) {
      lastEligibility = current
      update()
    }
    true
  }

  /**
   * Raster is added last so frames draw on top; it starts transparent until showFrame fades it in.
   */
  init {
    addView(preview)
    addView(outline)
    addView(raster)
    raster.alpha = 0f
  }

  /**
   * Raising the generation makes pending preview and outline callbacks ignore their results; the
   * cancelled fades leave the preview opaque and the raster hidden.
   */
  private fun reset() {
    completed = false
    VectorFrames.detach(this, entry)
    entry = null
    showing = false
    previewGeneration += 1
    outline.animate().cancel()
    outline.path = null
    outline.alpha = 1f
    outline.invalidate()
    preview.animate().cancel()
    raster.animate().cancel()
    raster.setImageDrawable(null)
    raster.alpha = 0f
    preview.alpha = 1f
  }

  private fun loadPreview() {
    if (uri.isEmpty()) return
    // Unattached views skip loading; onAttachedToWindow calls this again.
    if (!isAttachedToWindow) return
    val generation = ++previewGeneration
    previewTarget?.let { nativeImageRequests(context).clear(it) }
    val target = object : CustomTarget<Bitmap>(128, 128) {
      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // Results from an older generation, or results that arrive once real frames are showing,
        // are discarded.
        if (generation != previewGeneration || showing) return
        preview.setImageBitmap(resource)
        if (!playing) {
          preview.alpha = 1f
          outline.alpha = 0f
          return
        }
        val width = resource.width
        val height = resource.height
        val pixels = IntArray(width * height)
        resource.getPixels(pixels, 0, width, 0, 0, width, height)
        // Pixels are copied on the main thread, so the tracing on the pool never touches the
        // bitmap.
        outlines.execute {
          // Outline built from horizontal runs of mostly opaque pixels, one row at a time.
          val path = Path()
          for (y in 0 until height) {
            var x = 0
            while (x < width) {
              // Pixels with alpha below 24 count as transparent gaps between runs.
              while (x < width && pixels[y * width + x] ushr 24 < 24) x += 1
              val start = x
              while (x < width && pixels[y * width + x] ushr 24 >= 24) x += 1
              if (x > start) path.addRect(start.toFloat(), y.toFloat(), x.toFloat(), (y + 1).toFloat(), Path.Direction.CW)
            }
          }
          // State may have changed while tracing, so the result is applied only if this generation
          // is still current and still playing.
          post {
            if (generation == previewGeneration && !showing && playing && isAttachedToWindow) {
              // The path is in bitmap pixel coordinates, so the bitmap size is passed along with
              // it.
              outline.sourceWidth = width.toFloat()
              outline.sourceHeight = height.toFloat()
              outline.path = path
              outline.alpha = 1f
              outline.invalidate()
              preview.alpha = 0f
            }
          }
        }
      }

      override fun onLoadCleared(placeholder: Drawable?) {
        preview.setImageDrawable(null)
      }
    }
    previewTarget = target
    nativeImageRequests(context)
      .asBitmap()
      .load(MediaCacheIdentity.model(previewUri.ifEmpty { uri.replace(Regex("\\.(tgs|json)(?=\\?|$)"), ".webp") }))
      .into(target)
  }

  private fun update() {
    // When nothing is playing and no frame is showing, the still preview stays fully visible.
    if (!playing && !showing) {
      preview.alpha = 1f
      outline.alpha = 0f
    }
    val key = frameKey
    // An entry is dropped when the view becomes ineligible or the key changes, such as after a
    // resize or a play state change; a new entry is then attached if the view is eligible.
    if (!eligible) {
      VectorFrames.detach(this, entry)
      entry = null
    } else if (entry?.key != key) {
      VectorFrames.detach(this, entry)
      entry = null
    }
    if (eligible && entry == null) entry = VectorFrames.attach(this)
  }

  internal fun showFrame(bitmap: Bitmap) {
    raster.setImageBitmap(bitmap)
    // Only the first frame cross-fades over 120 ms; later frames just swap the bitmap.
    if (!showing) {
      showing = true
      raster.animate().alpha(1f).setDuration(120).start()
      preview.animate().alpha(0f).setDuration(120).start()
      outline.animate().alpha(0f).setDuration(120).start()
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    preview.layout(0, 0, width, height)
    outline.layout(0, 0, width, height)
    raster.layout(0, 0, width, height)
    // frameSize and eligibility depend on size, so layout calls update again.
    update()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    viewTreeObserver.addOnPreDrawListener(visibilityObserver)
    loadPreview()
    update()
  }

  override fun onDetachedFromWindow() {
    if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(visibilityObserver)
    // Resetting this flag makes the next attach compare against false.
    lastEligibility = false
    reset()
    previewTarget?.let { nativeImageRequests(context).clear(it) }
    previewTarget = null
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    update()
  }

  companion object {
    /**
     * Two threads shared by every instance trace outlines.
     */
    private val outlines: ExecutorService = Executors.newFixedThreadPool(2)
  }
}

/**
 * A solid: prefix selects monochrome mode, and the rest must be #RRGGBB or the result is null.
 * Monochrome rows hold only an offset of channel*255, so every pixel takes the tint colour.
 * Otherwise each row scales the pixel's luminance weights by the channel; for example, #FF0000
 * keeps the luminance in red and zeroes green and blue.
 */
internal fun emojiColorFilter(raw: String): ColorMatrixColorFilter? {
  val monochrome = raw.startsWith("solid:")
  val value = raw.removePrefix("solid:")
  if (!Regex("^#[0-9a-fA-F]{6}$").matches(value)) return null
  val color = android.graphics.Color.parseColor(value)
  val red = android.graphics.Color.red(color) / 255f
  val green = android.graphics.Color.green(color) / 255f
  val blue = android.graphics.Color.blue(color) / 255f
  val matrix = FloatArray(20)
  fun rgb(row: Int, channel: Float) {
    val base = row * 5
    if (monochrome) {
      matrix[base + 4] = channel * 255f
    } else {
      matrix[base] = 0.2126f * channel
      matrix[base + 1] = 0.7152f * channel
      matrix[base + 2] = 0.0722f * channel
    }
  }
  rgb(0, red); rgb(1, green); rgb(2, blue)
  // The alpha row passes the source alpha through unchanged.
  matrix[18] = 1f
  return ColorMatrixColorFilter(matrix)
}
