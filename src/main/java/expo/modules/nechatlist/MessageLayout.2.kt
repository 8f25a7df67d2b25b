package expo.modules.nechatlist

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan

import org.json.JSONObject

val mentionRegex = Regex("(?<![\\w@./])@[\\p{L}\\p{N}_.-]{1,15}(?![\\p{L}\\p{N}_.-])")

/**
 * A missing key gives an empty list, and entries that aren't objects are dropped.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.let {
    (0 until it.length()).mapNotNull(it::optJSONObject)
}.orEmpty()

/**
 * Any parse failure returns fallback. For rgb()/rgba(), an alpha of 0 to 1 is scaled, so 0.5
 * becomes 127.
 */
fun themeColor(value: String, fallback: Int = Color.WHITE): Int = runCatching {
    val color = value.trim()
    if (color == "transparent") return@runCatching Color.TRANSPARENT
    if (color.startsWith("rgb")) {
        val p = color.substringAfter('(').substringBefore(')').split(',').map { it.trim().toFloat() }
        return@runCatching Color.argb(if (p.size > 3) (p[3] * 255).toInt() else 255, p[0].toInt(), p[1].toInt(), p[2].toInt())
    }
    if (color.startsWith('#')) {
        val h = color.drop(1)
        // Short forms double each digit, so "f0a" becomes "ff00aa".
        val full = if (h.length == 3 || h.length == 4) h.map { "$it$it" }.joinToString("") else h
        // CSS #RRGGBBAA is reordered to Android's #AARRGGBB
        return@runCatching Color.parseColor("#${if (full.length == 8) full.takeLast(2) + full.dropLast(2) else full}")
    }
    Color.parseColor(color)
}.getOrDefault(fallback)

/**
 * Scales the existing alpha and keeps RGB. Alpha 255 at opacity 0.5 gives 127, clamped to 0..255.
 */
fun alphaColor(color: Int, opacity: Float): Int = (((Color.alpha(color) * opacity).toInt().coerceIn(0, 255)) shl 24) or (color and 0x00FFFFFF)

fun textLayout(text: String, width: Float, size: Float, bold: Boolean = false, color: Int = Color.WHITE, lines: Int = Int.MAX_VALUE, mentionColor: Int? = null, links: List<JSONObject> = emptyList(), formats: List<JSONObject> = emptyList()): StaticLayout {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
    val value = SpannableString(text)
    mentionColor?.let { for (match in mentionRegex.findAll(text)) { value.setSpan(UnderlineSpan(), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); value.setSpan(TypefaceSpan("sans-serif-medium"), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) } }
    formats.forEach { format ->
        val start = format.optInt("start")
        val end = start + format.optInt("length")
        // Ranges that are empty, negative or past the end are skipped, so setSpan never gets bad
        // bounds.
        if (start < 0 || end <= start || end > text.length) return@forEach
        if (format.optBoolean("bold")) value.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (format.optBoolean("underline")) value.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    links.forEach { link ->
        val start = link.optInt("start")
        val end = start + link.optInt("length")
        if (start >= 0 && end > start && end <= text.length) value.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Width is clamped to at least 1 pixel.
    return StaticLayout.Builder.obtain(value, 0, text.length, paint, width.toInt().coerceAtLeast(1))
        .setIncludePad(false)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(lines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setLineSpacing(if (size == 16f) 3f else 1f, 1f)
        .build()
}

fun time(seconds: Double): String {
    // Negative input clamps to 0, so 125.7 gives "2:05".
    val value = seconds.toInt().coerceAtLeast(0)
    return "${value / 60}:${(value % 60).toString().padStart(2, '0')}"
}

fun expiryCaption(data: JSONObject, time: String): String {
  if (data.isNull("autoDeleteSeconds")) return time
  val expiresAt = data.optDouble("expiresAt", 0.0)
  // The remaining time is clamped between 0 and autoDeleteSeconds. Without expiresAt, the full
  // period is shown.
  val seconds = if (expiresAt > 0) Math.ceil((expiresAt - System.currentTimeMillis()) / 1000.0).toInt().coerceIn(0, data.optInt("autoDeleteSeconds").coerceAtLeast(0)) else data.optInt("autoDeleteSeconds")
  val label = when {
    seconds >= 60 -> "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    // Expired or zero shows only the icon and the time.
    seconds <= 0 -> ""
    else -> "${seconds}с"
  }
  return "◷ $label  $time"
}
