package expo.modules.nechatlist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import kotlin.math.roundToInt
import org.json.JSONObject

class MessageCanvas(context: Context) : FrameLayout(context) {
  private var onAction: ((String, String) -> Unit)? = null
  private var isFloatingNote: (() -> Boolean)? = null
  private var expandedVideo: ((String, String, Map<String, String>) -> InlineVideo?)? = null
  private val density = resources.displayMetrics.density
  private var geometry: MessageLayout? = null
  private var menuHidden = false
  private var topInset = 0f
  private var inlineVideo: InlineVideo? = null
  private var inlineUri = ""
  private var playbackPaused = false
  private var inlineBlock: Block? = null
  private var capturingRemoval = false
  private var swipe = 0f
  private var rowKey = ""
  private var downloads = emptyMap<String, JSONObject>()
  private var pulseValue = 1f

  fun updatePlayback() {
    updateUpload()
    // The isFloatingNote callback, when set, overrides the floating flags in the media data.
    val floating = isFloatingNote?.invoke() ?: geometry?.data?.let { objects(it, "media") }?.any { it.optBoolean("floating") } == true
    if (floating) {
      clearPlayback()
      return
    }
    if (playbackPaused) {
      inlineVideo?.setPlayback(true, true)
      return
    }
    val layout = geometry ?: return
    val block = layout.blocks.firstOrNull { item ->
      (item.type == "video" || item.type == "video_note") && objects(layout.data, "media")?.any { attachment ->
        attachment.optInt("index").toString() == item.value && attachment.optBoolean("autoplay") &&
          downloads[attachment.optString("uri")]?.optBoolean("playing") == true
      } == true
    }
    val attachment = block?.let { item -> objects(layout.data, "media")?.find { it.optInt("index").toString() == item.value } }
    val localUri = attachment?.let { downloads[it.optString("uri")]?.optString("localUri") }.orEmpty()
    val rowKeys = attachment?.let { downloads[it.optString("uri")]?.optJSONArray("rowKeys") }
    // Playback continues only if the download entry lists this row's key; otherwise controls and
    // video are cleared.
    val row = rowKeys != null && (0 until rowKeys.length()).any { rowKeys.optString(it) == rowKey }
    if (!row) { updateMediaControls(null, null); clearPlayback(); return }
    updateMediaControls(block, attachment)
    val keepExpanded = block?.type == "video_note" && attachment?.optBoolean("expanded") == true && expandedVideo != null
    // The player is rebuilt when the URI changes or when its retainedByChat state no longer
    // matches whether an expanded note view is wanted.
    if (localUri != inlineUri || (inlineVideo?.retainedByChat == true) != keepExpanded) {
      clearPlayback()
      // Only file, http and https URIs get a player, and only while attached; otherwise playback
      // stays cleared until a later call.
      if ((localUri.startsWith("file:") || localUri.startsWith("https://") || localUri.startsWith("http://")) && block != null && isAttachedToWindow) {
        inlineUri = localUri
        inlineBlock = block
        val headers = attachment?.optJSONObject("headers") ?: JSONObject()
        val headerMap = mutableMapOf<String, String>()
        headers.keys().forEach { headerMap[it] = headers.optString(it) }
        val child = (if (block.type == "video_note" && attachment?.optBoolean("expanded") == true) expandedVideo?.invoke(rowKey, localUri, headerMap) else null)
          ?: InlineVideo(context, localUri, headerMap).also { video -> video.setOnEnded {
          val data = geometry?.data ?: return@setOnEnded
          if (objects(data, "media")?.any { it.optString("type") == "video_note" && it.optBoolean("expanded") } == true) {
            onAction?.invoke("noteEnded", block.value)
          }
        } }
        (child.parent as? ViewGroup)?.removeView(child)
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
        child.setPlayback(attachment?.optBoolean("expanded") != true, attachment?.optBoolean("paused") == true)
        inlineVideo = child
      }
      return
    }
    inlineBlock = block
    placeVideo()
    inlineVideo?.setPlayback(attachment?.optBoolean("expanded") != true, attachment?.optBoolean("paused") == true)
  }

  private fun clearPlayback() {
    inlineVideo?.let {
      // Players retained by the chat are only removed from this view, not released, since the chat
      // still owns them.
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
    val block = inlineBlock ?: return
    val rect = animatedRect(block) ?: return
    // Block rects are in dp, so each edge is scaled by density, and topInset is added to the
    // vertical edges first.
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

  fun drawForRemoval(canvas: Canvas) {
    val hidden = menuHidden
    capturingRemoval = true
    // The menu is forced visible for the capture, and the previous state is restored even if draw
    // throws.
    setMenuHidden(false)
    try { draw(canvas) } finally {
      capturingRemoval = false
      setMenuHidden(hidden)
    }
  }

  override fun dispatchDraw(canvas: Canvas) {
    // Without a video child, nothing is swiped or faded; only the reaction burst is drawn.
    if (childCount == 0) {
      drawReactionBurst(canvas)
      return
    }
    canvas.save()
    canvas.translate(swipe * density, 0f)
    // A pulse below 1 draws the content through an alpha layer, e.g. 0.5 gives alpha 127; at 1 a
    // plain save keeps restoreToCount balanced.
    val layer = if (pulseValue < 0.999f) canvas.saveLayerAlpha(null, (pulseValue * 255).toInt())
    else canvas.save()
    super.dispatchDraw(canvas)
    // While capturing for removal, the video's current frame is drawn as a bitmap clipped to its block shape.
    if (capturingRemoval) inlineVideo?.let { video -> (try { video.bitmap } catch (e: Exception) { null })?.let { bitmap ->
      val source = RectF(video.left.toFloat(), video.top.toFloat(), video.right.toFloat(), video.bottom.toFloat())
      val layer = canvas.save()
      val radius = if (inlineBlock?.type == "video_note") source.width() / 2f else 12f * density
      canvas.clipPath(Path().apply { addRoundRect(source, radius, radius, Path.Direction.CW) })
      canvas.drawBitmap(bitmap, null, source, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
      canvas.restoreToCount(layer)
      // The captured frame is drawn once and then recycled.
      bitmap.recycle()
    } }
    inlineVideo?.let { geometry?.let { g ->
      canvas.save(); canvas.scale(density, density); canvas.translate(0f, topInset)
      drawMediaControls(canvas, g)
      g.blocks.filter { it.type == "badge" }.forEach { drawBlock(canvas, g, it, Color.WHITE) }
      canvas.restore()
    } }
    canvas.restoreToCount(layer)
    canvas.restore()
    drawReactionBurst(canvas)
  }

}
