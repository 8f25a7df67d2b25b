package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class MessageCanvas(context: Context) : FrameLayout(context) {
  val density = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var geometry: MessageLayout? = null
  private var rowKey = ""
  private var topInset = 0f
  private var stickyBottomInset = 0f
  private var swipe = 0f
  private var heightDelta = 0f
  private var selectionProgress = 0f
  private var messageSelected = false
  private var pulseValue = 1f
  private var tintValue = 0f
  private var runAvatarY: Float? = null
  private var runAvatarVisible = true
  private var hiddenEmojiKey: String? = null
  private var resizeFrom: MessageLayout? = null
  private var resizeProgress = 1f
  private var metadataFrom: MessageLayout? = null
  private var metadataOpacity = 1f
  private var controlOpacity = 0f
  private var controlPause = 0f
  private var controlTarget = 0f
  private var pauseTarget = 0f
  private var controlAnimator: ValueAnimator? = null
  private var inlineVideo: InlineVideo? = null
  private var isFloatingNote: (() -> Boolean)? = null

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val layout = geometry ?: return
    canvas.save()
    canvas.scale(density, density)
    canvas.translate(0f, topInset)
    // The reply icon fades in with the swipe and is fully opaque at a swipe of -55; at -27.5 its
    // alpha is 0.5.
    if (swipe < -3f) {
      val iconX = min((layout.width - 28).toFloat(), layout.bubble.right + 18f)
      val iconY = layout.bubble.centerY()
      paint.color = alphaColor(layout.palette.card, (-swipe / 55f).coerceAtMost(1f))
      canvas.drawCircle(iconX, iconY, 15f, paint)
      icon(canvas, "reply", RectF(iconX - 9f, iconY - 9f, iconX + 9f, iconY + 9f), layout.palette.accent)
    }
    // The bubble moves with the swipe only after the icon is drawn, so the icon stays where it is.
    canvas.translate(swipe, 0f)
    // An offscreen layer is used only while pulsing. Both branches return a save count that is
    // restored near the end of this method.
    val layerCount = if (pulseValue < .999f) {
      canvas.saveLayerAlpha(null, (pulseValue * 255).toInt())
    } else {
      canvas.save()
    }
    val bubble = RectF(layout.bubble)
    bubble.bottom += heightDelta
    if (!layout.transparent) {
      paint.color = if (layout.mine) layout.palette.button else layout.palette.card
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
      // The radii are (x, y) pairs for the top-left, top-right, bottom-right and bottom-left
      // corners. The tail corner gets radius 4: bottom-right for mine, bottom-left otherwise.
      val radii = FloatArray(8) { 18f }
      if (layout.kind == "message") {
        val tail = if (layout.mine) 4 else 6
        radii[tail] = 4f
        radii[tail + 1] = 4f
      }
      val path = Path()
      path.addRoundRect(bubble, radii, Path.Direction.CW)
      canvas.drawPath(path, paint)
      // Clear the shader so the tint and later fills do not reuse the gradient.
      paint.shader = null
      if (tintValue > 0f) {
        // A tint of 1 gives at most 69/255 alpha over the bubble.
        paint.color = alphaColor(layout.palette.accent, tintValue * 69f / 255f)
        canvas.drawPath(path, paint)
      }
    }
    val foreground = if (layout.mine && !layout.transparent) layout.palette.buttonText else layout.palette.text
    canvas.save()
    // When the bubble shrinks, its content is clipped to the new bottom.
    if (heightDelta < 0f) canvas.clipRect(0f, 0f, layout.width.toFloat(), bubble.bottom)
    // Each previous block can be matched at most once, so identical blocks pair up in order.
    val claimedResizeBlocks = mutableSetOf<Int>()
    // Metadata blocks are left out here because they are drawn below with their own opacity.
    val messageBlocks = layout.blocks.filterNot {
      (it.type == "video_note" &&
        (isFloatingNote?.invoke() ?: objects(layout.data, "media").any { media -> media.optBoolean("floating") })) ||
        it.type in listOf("time", "delivery", "reaction") ||
        it.action == "reaction"
    }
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
          if (block.type == "video_note") {
            val animatedRect = animatedRect(block)
            canvas.translate(animatedRect.left, animatedRect.top)
            canvas.scale(animatedRect.width() / block.rect.width(), animatedRect.height() / block.rect.height())
            canvas.translate(-block.rect.left, -block.rect.top)
          } else {
            // Non-note blocks only slide vertically. For example, previous top 40, new top 60 and
            // progress 0.25 give an offset of -15, so the block is drawn at 45.
            canvas.translate(0f, (previousBlock.rect.top - block.rect.top) * (1f - resizeProgress))
          }
          drawBlock(canvas, layout, block, foreground)
        } else {
          // Blocks with no previous match fade in with resizeProgress, limited to their own rect.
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
      // When metadataFrom is set, the metadata from that older layout is drawn at metadataOpacity.
      val metadataLayout = this.metadataFrom ?: layout
      val metadataLayer = canvas.saveLayerAlpha(null, (metadataAlpha * 255).toInt())
      metadataLayout.blocks
        .filter { it.type in listOf("time", "delivery", "reaction") || it.action == "reaction" }
        .forEach { drawBlock(canvas, metadataLayout, it, foreground) }
      canvas.restoreToCount(metadataLayer)
    }
    drawUpload(canvas, layout)
    // During an upload, badges are drawn again in white above the upload overlay.
    if (uploadAlpha > 0f) layout.blocks.filter { it.type == "badge" }.forEach { drawBlock(canvas, layout, it, Color.WHITE) }
    if (inlineVideo == null && uploadAlpha <= 0f) {
      drawMediaControls(canvas, layout)
    }
    if (selectionProgress > 0f) {
      // For mine, the checkbox sits 20 left of the bubble and is kept at least 16 from the left
      // edge. Otherwise it sits 20 right of the bubble and is kept at least 16 from the right
      // edge.
      val x = if (layout.mine) max(16f, layout.bubble.left - 20f) else min((layout.width - 16).toFloat(), layout.bubble.right + 20f)
      val y = layout.bubble.centerY()
      val layer = canvas.saveLayerAlpha(null, (255 * selectionProgress).toInt())
      canvas.scale(.85f + selectionProgress * .15f, .85f + selectionProgress * .15f, x, y)
      paint.color = if (messageSelected) layout.palette.accent else foreground
      paint.style = if (messageSelected) Paint.Style.FILL else Paint.Style.STROKE
      paint.strokeWidth = 2f
      canvas.drawCircle(x, y, 11f, paint)
      // Reset to FILL so later drawing is not stroked.
      paint.style = Paint.Style.FILL
      if (messageSelected) {
        icon(canvas, "check", RectF(x - 7f, y - 7f, x + 7f, y + 7f), layout.palette.buttonText)
      }
      canvas.restoreToCount(layer)
    }
    // This pops the pulse layer and any saves above it. The final restore() then undoes the save
    // at the top of the method.
    canvas.restoreToCount(layerCount)
    canvas.restore()
  }

  private fun updateMediaControls(block: Block?, attachment: JSONObject?) {
    // Opacity is 1 with no block, 0.8 when expanded, and 0 otherwise. Pause is 1 only when
    // expanded and not paused.
    val target = when {
      block == null -> 1f
      attachment?.optBoolean("expanded") == true -> .8f
      else -> 0f
    }
    val pauseTarget = if (block != null && attachment?.optBoolean("expanded") == true && !attachment.optBoolean("paused")) 1f else 0f
    // Skip when nothing changed, so a running animation is not restarted.
    if (target == controlTarget && pauseTarget == this.pauseTarget) return
    controlTarget = target
    this.pauseTarget = pauseTarget
    controlAnimator?.cancel()
    // Animate from the current values, so an interrupted fade continues without a jump.
    val startOpacity = controlOpacity
    val startPause = controlPause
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

  private fun animatedRect(block: Block): RectF {
    val previousLayout = resizeFrom ?: return block.rect
    // This matches on type and value only and takes the first match, unlike the claimed-index
    // matching in onDraw.
    val previousBlock = previousLayout.blocks.firstOrNull { it.type == block.type && it.value == block.value } ?: return block.rect
    return RectF(
      previousBlock.rect.left + (block.rect.left - previousBlock.rect.left) * resizeProgress,
      previousBlock.rect.top + (block.rect.top - previousBlock.rect.top) * resizeProgress,
      previousBlock.rect.right + (block.rect.right - previousBlock.rect.right) * resizeProgress,
      previousBlock.rect.bottom + (block.rect.bottom - previousBlock.rect.bottom) * resizeProgress
    )
  }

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
      // Play and pause icons crossfade by controlPause.
      icon(canvas, "play", iconRect, alphaColor(Color.WHITE, 1f - controlPause))
      icon(canvas, "pause", iconRect, alphaColor(Color.WHITE, controlPause))
      canvas.restoreToCount(layerCount)
    }
  }

  fun renderRunAvatar(): Bitmap? {
    val layout = geometry ?: return null
    val avatar = layout.blocks.firstOrNull { it.type == "avatar" && it.action == "profile" } ?: return null
    // The bitmap is 28dp square and at least 1px on each side, because createBitmap rejects zero
    // sizes.
    val bitmap = Bitmap.createBitmap((28 * density).toInt().coerceAtLeast(1), (28 * density).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.scale(density, density)
    canvas.translate(-avatar.rect.left, -avatar.rect.top)
    drawAvatarBlock(canvas, layout, avatar, layout.palette.text)
    return bitmap
  }

  private fun avatarShift(layout: MessageLayout, block: Block): Float {
    if (block.type != "avatar" || block.action != "profile") return 0f
    val targetY = runAvatarY ?: run {
      val parent = parent as? View ?: return 0f
      val visibleBottom = (parent.height - top - translationY) / density - topInset - stickyBottomInset
      // The avatar may only move up, and never above the bubble top, to stay 6 above the visible
      // bottom. For example, with block top 100, height 28 and visibleBottom 90, the target is 56,
      // so the shift is -44.
      max(layout.bubble.top, min(block.rect.top, visibleBottom - block.rect.height() - 6f))
    }
    return targetY - block.rect.top
  }

  private fun drawBlock(canvas: Canvas, layout: MessageLayout, block: Block, foreground: Int) {
    // While this row's emoji is hidden, its stickers are skipped, except reaction stickers.
    if (hiddenEmojiKey == rowKey && block.type == "sticker" && block.action != "reaction") return
    if (block.type == "avatar" && block.action == "profile") {
      if (!runAvatarVisible) return
      canvas.save()
      canvas.translate(0f, avatarShift(layout, block))
      drawAvatarBlock(canvas, layout, block, foreground)
      canvas.restore()
    } else {
      drawAvatarBlock(canvas, layout, block, foreground)
    }
  }
}
