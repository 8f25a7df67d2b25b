package expo.modules.nechatlist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.StaticLayout
import android.util.LruCache
import android.widget.FrameLayout
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

class MessageCanvas(context: Context) : FrameLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val texts = HashMap<Block, StaticLayout>()
    private val animations = HashMap<Block, LottieDrawable>()

    /**
     * Draws a block's text from a cached layout. A block of type "time" shows expiryCaption
     * instead of its own text, and only blocks of type "text" get links, formats and quote bars.
     */
    private fun drawAvatarBlockLabel(block: Block, layout: MessageLayout, outer: RectF, index: Int, canvas: MessageCanvas, canvas1: Canvas, label: String = if (block.type == "time") expiryCaption(layout.data, block.text) else block.text, rect: RectF = outer, size: Float = block.size, bold: Boolean = block.bold, color: Int = index, maxLines: Int = Int.MAX_VALUE) {
        // This copy is the cache key. It carries every input that shapes the layout, with maxLines
        // stored in column, so a change to any of them builds a new layout.
        val block1 = block.copy(RectF(rect), text = label, size = size, bold = bold, column = maxLines.toString(), color = color)
        // Only the current time label stays cached; older time layouts are dropped.
        if (block.type == "time")
            canvas.texts.keys.filter { it.type == "time" && it != block1 }.forEach { canvas.texts.remove(it) }
        val layout2 = canvas.texts.getOrPut(block1) {
            textLayout(label, rect.width(), size, bold, color, maxLines, if (block.type == "text") layout.palette.accent else null, if (block.type == "text") objects(layout.data, "textLinks") else emptyList(), if (block.type == "text") objects(layout.data, "textFormats") else emptyList())
        }
        canvas1.save()
        if (block.type == "text") {
            // Emoji rects are in the outer canvas coordinates, so they are clipped before the
            // translate. Clipping them out keeps static glyphs from showing under their running
            // animations.
            layout.blocks.filter { it.value == "textEmoji" && canvas.animations.containsKey(it) }.forEach { canvas1.clipOutRect(it.rect) }
        }
        canvas1.translate(rect.left, rect.top)
        // Quote ranges get a tinted background and a bar on their left edge.
        if (block.type == "text") objects(layout.data, "quoteRanges").forEach { range ->
            val start = range.optInt("start").coerceIn(0, label.length)
            val end = (start + range.optInt("length")).coerceIn(start, label.length)
            if (end > start) {
                val startLine = layout2.getLineForOffset(start)
                // The end offset is exclusive, so the last quoted character is end - 1. Using end
                // could land on the next line when the range stops at a line break.
                val endLine = layout2.getLineForOffset(end - 1)
                val top = layout2.getLineTop(startLine).toFloat()
                val bottom = layout2.getLineBottom(endLine).toFloat()
                // On one line, min and max order the two edges whatever the text direction. Across
                // several lines, the box spans the widest extent of all of them.
                val left = if (startLine == endLine) min(layout2.getPrimaryHorizontal(start), layout2.getPrimaryHorizontal(end)) else (startLine..endLine).minOf { layout2.getLineLeft(it) }
                val right = if (startLine == endLine) max(layout2.getPrimaryHorizontal(start), layout2.getPrimaryHorizontal(end)) else (startLine..endLine).maxOf { layout2.getLineRight(it) }
                canvas.paint.color = alphaColor(color, .14f)
                // The tint starts 14 left of the text so the 3-wide bar fits inside it. With left
                // = 20, the tint starts at 6 and the bar covers 9 to 12.
                canvas1.drawRoundRect(RectF(left - 14, top, right + 6, bottom), 5f, 5f, canvas.paint)
                canvas.paint.color = color
                canvas1.drawRoundRect(RectF(left - 11, top + 2f, left - 8, bottom - 2f), 1.5f, 1.5f, canvas.paint)
            }
        }
        layout2.draw(canvas1)
        // Undoes both the clip and the translate.
        canvas1.restore()
    }

    private fun drawAvatarBlockPanel(index: Int, canvas: MessageCanvas, canvas1: Canvas, rect: RectF, color: Int = alphaColor(index, .11f), radius: Float = 12f) {
        canvas.paint.color = color
        canvas1.drawRoundRect(rect, radius, radius, canvas.paint)
    }

    private fun icon(c: Canvas, name: String, r: RectF, color: Int) {
        // Icons are drawn on a 24 by 24 grid and centered. A 48 by 36 rect gives a scale of 1.5
        // and a 36-unit icon.
        val scale = min(r.width(), r.height()) / 24f
        c.save()
        c.translate(r.centerX() - 12 * scale, r.centerY() - 12 * scale)
        c.scale(scale, scale)
        // The paint is shared, so a shader left by another draw is cleared first.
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
                // With the round cap, the point draws as a dot 1.8 units across.
                c.drawPoint(12f, 17f, paint)
            }
            else -> {
                iconLine(c, 5f, 2f, 15f, 2f, 20f, 7f, 20f, 22f, 5f, 22f, 5f, 2f)
                iconLine(c, 15f, 2f, 15f, 8f, 20f, 8f)
                iconLine(c, 8f, 13f, 16f, 13f)
                iconLine(c, 8f, 17f, 15f, 17f)
            }
        }
        // Other drawing with this paint expects fill style.
        paint.style = Paint.Style.FILL
        c.restore()
    }

    // Draws a polyline through the given x, y pairs.
    private fun iconLine(canvas: Canvas, vararg values: Float) =
        canvas.drawPath(Path().apply { moveTo(values[0], values[1]); for (i in 2 until values.size step 2) lineTo(values[i], values[i + 1]) }, paint)

    private fun drawReactionBurst(canvas: Canvas) = Unit

    private class UploadVisual(
        val index: Int,
        var alpha: Float = 0f,
        var progress: Float = 0f,
        var target: Float = -1f,
        var shown: Boolean = false,
        var animator: ValueAnimator? = null
    )

    companion object {
        private val mediaExecutor = Executors.newFixedThreadPool(2)
        /**
         * Holds at most 24 parsed compositions, keyed by uri.
         */
        private val compositionCache = LruCache<String, LottieComposition>(24)

        fun trimMemory() = compositionCache.evictAll()

        /**
         * Only the first 16 uris are preloaded, at most two at a time.
         */
        fun preloadReactionEffects(context: Context, uris: List<String>) = uris.take(16).forEach { uri ->
            mediaExecutor.execute {
                loadEffect(context, uri)?.let { compositionCache.put(uri, it) }
            }
        }

        /**
         * A failed parse returns null and is not cached, so the next call parses again.
         */
        private fun loadEffect(context: Context, uri: String): LottieComposition? = compositionCache.get(uri) ?: runCatching { StickerComposition.parse(VectorSources.raw(context, uri)) }.getOrNull()
    }

}
