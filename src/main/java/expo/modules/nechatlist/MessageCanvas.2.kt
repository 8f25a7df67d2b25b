package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.airbnb.lottie.LottieComposition
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

internal class MessageCanvas(context: Context) : FrameLayout(context) {

  private val density = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  var geometry: MessageLayout? = null
    private set
  var rowKey = ""
  var runAvatarY: Float? = null
  var runAvatarVisible = true
  var stickyBottomInset = 0f
  var bottomInset = 0f
  var onAvatarReady: (() -> Unit)? = null
  var onAction: ((String, String) -> Unit)? = null
  internal var expandedVideo: ((String, String, Map<String, String>) -> InlineVideo)? = null
  internal var isFloatingNote: (() -> Boolean)? = null
  var messageSelected = false
  var selecting = false
    set(value) {
      // Setting the same value again must not restart the animation.
      if (field == value) return
      field = value
      selectionAnimator?.cancel()
      // The animation starts from the current progress, so reversing mid-fade continues smoothly.
      selectionAnimator = ValueAnimator.ofFloat(selectionProgress, if (value) 1f else 0f).apply {
        duration = 180
        addUpdateListener {
          selectionProgress = it.animatedValue as Float
          invalidate()
        }
        start()
      }
    }
  private var swipe = 0f
  var topInset = 0f
  var audio = JSONObject()
  var downloads: Map<String, JSONObject> = emptyMap()
  private var selectionProgress = 0f
  private var selectionAnimator: ValueAnimator? = null
  private var hiddenEmojiKey: String? = null
  private var playbackPaused = false
  private val uploadVisuals = HashMap<String, UploadVisual>()

  /**
   * This is zero when there are no visuals, which lets drawUpload return early.
   */
  private val uploadAlpha: Float get() = uploadVisuals.values.maxOfOrNull { it.alpha } ?: 0f

  fun setPlaybackEnabled(enabled: Boolean) {
    playbackPaused = !enabled
    updatePlayback()
  }

  private fun clearUploads() {
    uploadVisuals.values.forEach { it.animator?.cancel() }
    uploadVisuals.clear()
  }

  private fun updateUpload() {
    val nextMedia = geometry?.data?.objects("media").orEmpty()
    val nextKeys = nextMedia.map { it.optString("uri") }.toSet()
    // Visuals whose media left the message fade out but stay in the map.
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
      val visual = uploadVisuals.getOrPut(uri) { UploadVisual(item.optInt("index")) }
      if (uploading != visual.shown || progress != visual.target) {
        val fromAlpha = visual.alpha
        val fromProgress = visual.progress
        visual.shown = uploading
        visual.target = progress
        visual.animator?.cancel()
        // Runs 0 to 1 and blends from the captured start values, so a new target mid-animation
        // continues from the current alpha and progress without jumping.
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

  private fun drawUpload(c: Canvas, g: MessageLayout) {
    if (uploadAlpha <= 0f) return
    val blocks = g.blocks.filter { it.type in listOf("image", "video", "video_note", "file", "voice") }
    blocks.forEach { block ->
      val media = g.data.objects("media").firstOrNull { it.optInt("index").toString() == block.value }
      // If the uri has no visual, this falls back to matching the block by media index.
      val visual = media?.optString("uri")?.let(uploadVisuals::get) ?: uploadVisuals.values.firstOrNull { it.index.toString() == block.value } ?: return@forEach
      val rect = animatedRect(block)
      // Drawing into one alpha layer fades the scrim, ring and label together.
      val save = c.saveLayerAlpha(null, (visual.alpha * 255).toInt())
      paint.color = alphaColor(g.palette.background, 0.65f)
      c.drawRoundRect(rect, if (block.type == "video_note") rect.width() / 2 else 12f, if (block.type == "video_note") rect.height() / 2 else 12f, paint)
      paint.color = g.palette.text
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 2.5f
      // The ring radius is kept between 8 and 24. For a 60x40 rect it is (40 - 18) / 2 = 11.
      val radius = max(8f, min(24f, (min(rect.width(), rect.height()) - 18f) / 2))
      // The sweep is at least 8 degrees, so zero progress still shows a mark starting at 12
      // o'clock.
      c.drawArc(RectF(rect.centerX() - radius, rect.centerY() - radius, rect.centerX() + radius, rect.centerY() + radius), -90f, max(8f, 360 * visual.progress), false, paint)
      paint.style = Paint.Style.FILL
      paint.textSize = 12f
      paint.textAlign = Paint.Align.CENTER
      c.drawText("${(visual.progress * 100).toInt()}%", rect.centerX(), rect.centerY() + 4, paint)
      // The paint is shared, so alignment goes back to LEFT for later draws.
      paint.textAlign = Paint.Align.LEFT
      c.restoreToCount(save)
    }
  }

  companion object {
    // Builds the burst entry for a reaction on this row, or null when the row no longer shows it.
    private fun burstEntry(
      ref: WeakReference<MessageCanvas>,
      key: String,
      overlay: ViewGroup,
      comp: LottieComposition,
      g: MessageLayout,
      emojiKey: String,
      host: MessageCanvas
    ): ReactionEffectPool.Entry? {
      // Only while this row still shows the same message and is on screen.
      ref.get()?.takeIf { it.rowKey == key }?.takeIf { it.visibleForBurst() } ?: return null
      val mine = g.mine
      val tgsCustom = emojiKey.startsWith("[ne:") ||
        (emojiKey == "__message" && g.data.optBoolean("emojiEffectCustom"))
      val messageStickerWidth = if (emojiKey == "__message") {
        g.blocks.firstOrNull { it.type == "sticker" && it.action != "reaction" }?.rect?.width() ?: 24f
      } else 24f
      // The burst size is in pixels, using a 24 dp default when there is no sticker.
      val emitSize = messageStickerWidth * host.density
      // Only the message's own sticker is hidden while it bursts, keyed by this row.
      val hideMessage = (emojiKey == "__message")
        .takeIf { it }?.let { { visible: Boolean ->
        ref.get()?.takeIf { it.rowKey == key }?.let { canvas ->
          canvas.hiddenEmojiKey = if (visible) null else key
          canvas.invalidate()
        }
        Unit
      } }
      return ReactionEffectPool.Entry(overlay, comp, mine, tgsCustom, emitSize, hideMessage) {
        val view = ref.get()
        val sourceBlock = view?.geometry?.blocks?.firstOrNull {
          it.type == "reaction" && it.value == emojiKey || (emojiKey == "__message" && it.type == "sticker" && it.action != "reaction")
        }
        // Checked again on every position request, because the row may have been rebound to
        // another message or scrolled away since the entry was built.
        if (view == null || view.rowKey != key || sourceBlock == null || !view.visibleForBurst()) return@Entry null
        val rowLocation = IntArray(2)
        val overlayLocation = IntArray(2)
        view.getLocationOnScreen(rowLocation)
        overlay.getLocationOnScreen(overlayLocation)
        val sourceRect = sourceBlock.rect
        // The burst is square, at most 320 dp and no wider than the overlay minus 24 dp. With
        // density 2 and a 600 px overlay, that is min(640, 552) = 552 px.
        val size = min(320 * host.density, overlay.width - 24 * host.density)
        // A reaction bursts from 15 dp inside its chip's left edge; the message sticker bursts
        // from its center.
        val sourceX = if (emojiKey == "__message") sourceRect.centerX() else sourceRect.left + 15
        // Block rects, swipe and topInset are in dp and are scaled by density; the screen offset
        // between row and overlay is already in pixels.
        val left = rowLocation[0] - overlayLocation[0] + (sourceX + view.swipe) * host.density - size / 2
        val top = rowLocation[1] - overlayLocation[1] + (sourceRect.centerY() + view.topInset) * host.density - size / 2
        RectF(left, top, left + size, top + size)
      }
    }

  }
}
