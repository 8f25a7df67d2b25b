package expo.modules.nechatlist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.view.View
import android.widget.FrameLayout
import com.airbnb.lottie.LottieDrawable
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class MessageCanvas @JvmOverloads constructor(
  context: Context
) : FrameLayout(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  private val bitmaps = HashMap<Block, Bitmap>()

  private val animations = HashMap<Block, LottieDrawable>()

  private val queuedEmojiReplay = HashSet<String>()

  private val onceElapsed = HashMap<String, Long>()

  private val animationElapsed = HashMap<Block, Long>()

  private val animationTick = HashMap<Block, Long>()
  private var audio: JSONObject = JSONObject()

  private var mediaMoving = false

  private var downloads: Map<String, JSONObject> = emptyMap()

  private val animationStarted = HashMap<Block, Long>()

  // Draws one block of a message: panels, labels, icons, avatars, media and animated emoji.
  private fun drawAvatarBlock(canvas: Canvas, layout: MessageLayout, block: Block, color: Int) {
    with(canvas) {
      // Paired with the final restore, so block.clip never leaks to the next block.
      save()
      block.clip?.let { clipRect(it) }
      val rect = block.rect
      val secondary = alphaColor(color, 0.65f)
      // A future expiresAt (milliseconds) makes the time block redraw each second while the
      // countdown caption changes.
      if (block.type == "time" && layout.data.optDouble("expiresAt", 0.0) > System.currentTimeMillis()) postInvalidateDelayed(1_000L)
      when (block.type) {
        "overlay" -> {
          block.background?.let { drawPanel(canvas, rect, color, it) }
          drawLabel(canvas, block, layout, rect, color, textColor = block.color ?: color)
        }
        "secondary" -> drawLabel(canvas, block, layout, rect, color, textColor = secondary)
        "reaction" -> {
          drawPanel(canvas, rect, color)
          val textLeft = rect.left + if (block.uri.isNotEmpty()) 30 else 8
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(textLeft, rect.top + 4, rect.right - 4, rect.bottom))
        }
        "sticker", "video_note", "image", "avatar", "video", "stillSticker" -> {
          // textEmoji is square-cornered. Avatars and video notes become circles, with a radius of
          // half the width.
          val outerRadius = when {
            block.value == "textEmoji" -> 0f
            block.type == "avatar" || block.type == "video_note" -> rect.width() / 2
            else -> 12f
          }
          val path = android.graphics.Path().apply { addRoundRect(rect, outerRadius, outerRadius, android.graphics.Path.Direction.CW) }
          // This inner save is undone at the restore below. The download overlay then draws
          // outside the rounded clip but still inside block.clip.
          save()
          clipPath(path)
          // Stickers and video notes get no tinted backing panel.
          if (!listOf("sticker", "stillSticker", "video_note").contains(block.type)) {
            drawPanel(canvas, rect, color, alphaColor(color, 0.08f))
          }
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
            // paint is shared across blocks. Every branch resets the shader, alpha, filter and
            // style it changes.
            paint.shader = null
          }
          val animationStart = animationStarted[block]
          // Cross-fade over 160 ms from animationStarted. At 80 ms the progress is 0.5. The bitmap
          // fades out by 1 - progress while the Lottie drawable fades in by progress. With no
          // start time the progress stays 0.
          val entranceProgress = animationStart?.let {
            ((SystemClock.uptimeMillis() - it) / 160f).coerceIn(0f, 1f)
          } ?: 0f
          bitmaps[block]?.let { bitmap ->
            val scale = avatar?.optDouble("size", 65.0)?.coerceIn(30.0, 90.0)?.div(100)?.toFloat() ?: 1f
            // Emoji avatars fit inside the rect (min). Other media cover it (max) and are trimmed
            // by the rounded clip.
            val fit = if (avatar != null) min(rect.width() / bitmap.width, rect.height() / bitmap.height) * scale else max(rect.width() / bitmap.width, rect.height() / bitmap.height) * scale
            val drawWidth = bitmap.width * fit
            val drawHeight = bitmap.height * fit
            paint.colorFilter = if (avatar?.optBoolean("tint") == true) emojiColorFilter(avatar.optString("color")) else null
            paint.color = Color.WHITE
            paint.alpha = (255 * (1f - entranceProgress)).toInt()
            drawBitmap(bitmap, null, RectF(rect.centerX() - drawWidth / 2, rect.centerY() - drawHeight / 2, rect.centerX() + drawWidth / 2, rect.centerY() + drawHeight / 2), paint)
            paint.alpha = 255
            paint.colorFilter = null
          }
          animations[block]?.let { drawable ->
            if (block.type != "stillSticker" && (!block.uri.contains("/static/emoji/") || layout.data.optBoolean("animateEmoji", true)) && !mediaMoving && isShown && windowVisibility == View.VISIBLE) {
              val now = SystemClock.uptimeMillis()
              // put returns the previous tick. On the first draw there is none, so now is used and
              // the delta is 0.
              val previous = animationTick.put(block, now) ?: now
              val keepOnce = layout.data.optBoolean("emojiPlayOnce") && (block.action == "reaction" || layout.data.optBoolean("emojiOnly") && block.type == "sticker")
              // The frame delta is capped at 64 ms, so a pause or an off-screen stretch never
              // jumps the animation ahead. A queued replay runs at double speed. One-shot emoji
              // read their progress from onceElapsed by uri, so every block showing the same uri
              // shares one position.
              var elapsed = (if (keepOnce) onceElapsed[block.uri] ?: 0L else animationElapsed[block] ?: 0L) + (now - previous).coerceIn(0L, 64L) * if (queuedEmojiReplay.contains(block.uri)) 2 else 1
              // The fps is clamped to 30..60, so the step is 16.67 ms to 33.3 ms.
              val frameStep = 1_000.0 / layout.data.optInt("tgsFps", 60).coerceIn(30, 60)
              drawable.composition?.let { composition ->
                val duration = max(1.0, composition.duration.toDouble())
                val playOnce = layout.data.optBoolean("emojiPlayOnce") && (block.action == "reaction" || layout.data.optBoolean("emojiOnly") && block.type == "sticker")
                // A queued replay ends once it reaches the duration, and it restarts from 0.
                if (queuedEmojiReplay.contains(block.uri) && elapsed >= duration) {
                  queuedEmojiReplay.remove(block.uri)
                  elapsed = 0L
                }
                animationElapsed[block] = elapsed
                if (keepOnce) onceElapsed[block.uri] = elapsed
                // Elapsed time snaps down to whole frame steps. At 60 fps (16.67 ms) an elapsed
                // time of 40 ms becomes 33.3 ms.
                val steppedElapsed = floor(elapsed / frameStep) * frameStep
                // One-shot playback clamps at 1. Looping wraps instead: a duration of 1000 with a
                // stepped time of 1500 gives 0.5.
                val progress = if (playOnce) min(1.0, steppedElapsed / duration) else (steppedElapsed % duration) / duration
                // The frame is capped at endFrame - 1, so progress 1.0 never addresses endFrame
                // itself. With frames 0..60 it draws 59.
                drawable.frame = min(
                  composition.endFrame - 1,
                  composition.startFrame + progress.toFloat() * (composition.endFrame - composition.startFrame)
                ).toInt()
                // A finished one-shot stops scheduling redraws. Looping or unfinished animations
                // request the next frame after one frame step.
                if (!playOnce || elapsed < duration) postInvalidateDelayed(ceil(frameStep).toLong())
              }
            }
            drawable.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            drawable.alpha = (255 * entranceProgress).toInt()
            drawable.draw(this)
            // Once fully faded in, the still bitmap is dropped and only the animation draws. Until
            // then, the view redraws every frame to keep the fade moving.
            if (entranceProgress < 1f) postInvalidateOnAnimation() else bitmaps.remove(block)
          }
          // An avatar with no bitmap falls back to its text label.
          if (block.type == "avatar" && bitmaps[block] == null) {
            drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.left + 8, rect.top + 6, rect.right, rect.bottom), textSize = 13f)
          }
          restore()
          if (block.type == "video" || block.type == "video_note") {
            val itemIndex = block.value
            // Media is matched by comparing its index, as a string, with block.value.
            val mediaItem = objects(layout.data, "media").find { item -> item.optInt("index").toString() == itemIndex }
            val download = mediaItem?.let { downloads[it.optString("uri")] }
            if (download?.optBoolean("active") == true) {
              paint.color = alphaColor(Color.BLACK, 0.5f)
              drawRoundRect(rect, 12f, 12f, paint)
              paint.color = Color.WHITE
              paint.style = Paint.Style.STROKE
              paint.strokeWidth = 2.5f
              // The sweep is at least 12° so a download at 0% still shows a visible arc.
              drawArc(RectF(rect.centerX() - 23f, rect.centerY() - 23f, rect.centerX() + 23f, rect.centerY() + 23f), -90f, (360f * download.optDouble("progress")).toFloat().coerceAtLeast(12f), false, paint)
              drawLine(rect.centerX() - 6f, rect.centerY() - 6f, rect.centerX() + 6f, rect.centerY() + 6f, paint)
              drawLine(rect.centerX() + 6f, rect.centerY() - 6f, rect.centerX() - 6f, rect.centerY() + 6f, paint)
              paint.style = Paint.Style.FILL
            }
          }
        }
        "reply" -> {
          drawPanel(canvas, rect, color, alphaColor(layout.palette.background, 0.3137255f))
          paint.color = color
          drawRoundRect(RectF(rect.left + 7f, rect.top + 9f, rect.left + 10f, rect.bottom - 9f), 2f, 2f, paint)
          // limit = 2 keeps the first line as the title. Any further newlines stay in the second
          // line.
          val lines = block.text.split('\n', limit = 2)
          drawLabel(canvas, block, layout, rect, color, text = lines.first(), textRect = RectF(rect.left + 18, rect.top + 10, rect.right - 8, rect.top + 28), textSize = 13f, bold = true, lines = 1)
          val replyEmoji = layout.data.optString("replyEmoji").isNotEmpty()
          // The second line shifts 30 px when a reply emoji occupies its start.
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
          if (preview?.optBoolean("channel") == true) {
            val imageUrl = preview.optString("preview")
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
          drawLabel(canvas, block, layout, rect, color, text = post?.optString("kind", "Публикация") ?: "Публикация", textRect = RectF(rect.left + 38, rect.top + 15, rect.right - 12, rect.top + 33), textSize = 12f, textColor = secondary)
          val titleTop = rect.top + 42
          val title = post?.optString("title") ?: block.text
          drawLabel(canvas, block, layout, rect, color, text = title, textRect = RectF(rect.left + 14, titleTop, rect.right - 14, rect.bottom), textSize = 16f, bold = true, lines = 2)
          val titleHeight = textLayout(title, rect.width() - 28, 16f, bold = true).height
          // The title is capped at 44 px (two lines) and the body at 60 px, each followed by an 8
          // px gap.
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
          // The badge is the extension before any query string. For example, "a/report.pdf?x=1"
          // gives "PDF". A name with no dot gives "FILE". It is cut to 5 characters.
          val badge = block.uri.substringBefore('?').substringAfterLast('.', "FILE").uppercase(Locale.ROOT).take(5)
          // Blocks taller than 85 px use the stacked layout. Shorter ones use the single-row
          // layout.
          if (rect.height() > 85f) {
            icon(canvas, "file", RectF(rect.left + 14, rect.top + 14, rect.left + 42, rect.top + 46), color)
            drawLabel(canvas, block, layout, rect, color, text = badge, textRect = RectF(rect.left + 14, rect.top + 54, rect.right - 12, rect.top + 73), textSize = 13f, bold = true, lines = 1)
            drawLabel(canvas, block, layout, rect, color, text = block.text, textRect = RectF(rect.left + 14, rect.top + 79, rect.right - 12, rect.bottom - 8), textSize = 11f, textColor = secondary, lines = 1)
          } else {
            icon(canvas, "file", RectF(rect.left + 10, rect.top + 10, rect.left + 32, rect.top + 34), color)
            drawLabel(canvas, block, layout, rect, color, text = block.text, textRect = RectF(rect.left + 42, rect.top + 6, rect.right - 44, rect.top + 24), textSize = 12f, lines = 1)
            drawLabel(canvas, block, layout, rect, color, text = badge, textRect = RectF(rect.left + 42, rect.top + 27, rect.right - 44, rect.bottom - 6), textSize = 10f, textColor = secondary, lines = 1)
          }
          downloads[block.uri]?.let { download ->
            val iconName = if (download.optBoolean("cached")) "check" else "download"
            icon(canvas, iconName, RectF(rect.right - 30, rect.centerY() - 8, rect.right - 14, rect.centerY() + 8), color)
            if (download.optBoolean("active")) {
              paint.color = color
              paint.style = Paint.Style.STROKE
              paint.strokeWidth = 2f
              // The sweep is kept within 8..360° so the arc is visible at 0% and never wraps.
              canvas.drawArc(RectF(rect.right - 33, rect.centerY() - 11, rect.right - 11, rect.centerY() + 11), -90f, (360 * download.optDouble("progress").toFloat()).coerceIn(8f, 360f), false, paint)
              paint.style = Paint.Style.FILL
            }
          }
        }
        "voice" -> {
          val active = audio.optString("uri") == block.uri
          val playing = active && audio.optBoolean("playing")
          paint.color = alphaColor(color, 0.23f)
          drawCircle(rect.left + 20, rect.top + 20, 20f, paint)
          if (active && audio.optBoolean("loading")) {
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.5f
            paint.strokeCap = Paint.Cap.ROUND
            // 0.36°/ms is one full turn per second. It is redrawn every 32 ms while loading.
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
          // One bar every 4 px. A 253 px block gives a 200 px wave and 50 bars.
          val count = max(1, (waveWidth / 4).toInt())
          val progress = if (active && audio.optDouble("duration") > 0) (audio.optDouble("position") / audio.optDouble("duration")).toFloat() else 0f
          for (i in 0 until count) {
            val level = if (waveform != null && waveform.length() > 0) {
              // Samples are spread over the waveform. 100 samples for 50 bars uses every second
              // one. A missing sample is 0.20, and no waveform at all is 0.25.
              waveform.optDouble((i * waveform.length()) / count, 0.20).toFloat()
            } else 0.25f
            // Bar height runs 3..20 px.
            val height = 3 + level.coerceIn(0f, 1f) * 17
            // Bars up to the played fraction are drawn opaque. The rest are drawn at 45%.
            paint.color = alphaColor(color, if (i.toFloat() / count <= progress) 1f else 0.45f)
            val x = waveLeft + waveWidth * i / count
            drawRoundRect(RectF(x, rect.top + 12 - height / 2, x + 2, rect.top + 12 + height / 2), 1f, 1f, paint)
          }
          // The position is in milliseconds and time() receives seconds.
          val timestamp = if (active) time(audio.optDouble("position") / 1000) else block.text
          drawLabel(canvas, block, layout, rect, color, text = timestamp, textRect = RectF(waveLeft, rect.top + 26, rect.right, rect.bottom), textSize = 11f, textColor = secondary)
        }
        "comments" -> {
          drawPanel(canvas, rect, color, layout.palette.background)
          // Negative counts are shown as 0.
          val count = max(0, layout.data.optInt("commentsCount", 0)).toString()
          val countPaint = TextPaint().apply { textSize = 14f; typeface = Typeface.DEFAULT_BOLD }
          // The count box is at least 24 px wide, so the title's right edge stays stable.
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
          // Pending and error are checked before read, so they override the read ticks.
          val iconName = when {
            status == "pending" -> "clock"; status == "error" -> "error"; layout.data.optBoolean("read") -> "doubleCheck"; else -> "check"
          }
          icon(canvas, iconName, RectF(rect.right - 12, rect.top + 3, rect.right, rect.top + 13), secondary)
        }
        "time" -> {
          val text = expiryCaption(layout.data, block.text)
          // The caption is measured at block.size so it right-aligns to the rect.
          val width = TextPaint().apply { textSize = block.size }.measureText(text)
          drawLabel(canvas, block, layout, rect, color, textRect = RectF(rect.right - width, rect.top, rect.right + 1, rect.bottom), textColor = secondary)
        }
        else -> drawLabel(canvas, block, layout, rect, color, textColor = if (block.type == "sender") layout.palette.accent else color)
      }
      restore()
    }
  }
}
