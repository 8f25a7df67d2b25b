/*
 * Turns one JSON message payload into a list of positioned drawing blocks, a bubble rectangle and
 * a row height for a chat list. The constructor parses the payload and runs the whole layout once.
 * The layout takes one of three paths by kind: spacer, centred date or call pill, or a full
 * message. For a message it fixes the bubble width first, then stacks sections downward by moving
 * a private vertical cursor that every helper reads and advances. The top-level helpers read JSON
 * arrays, parse CSS-style colours, build StaticLayouts used both to measure and to place text, and
 * format durations and expiry captions.
 */
package expo.modules.nechatlist

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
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
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Every result (blocks, bubble, height) is filled in by build() during construction, so the object
 * is complete as soon as the constructor returns.
 */
class MessageLayout(val payload: String, val width: Float, val palette: Palette) {
    /**
     * A malformed payload becomes an empty object, so every later opt read returns its default and
     * kind falls back to "message".
     */
    val data = try { JSONObject(payload) } catch (_: Throwable) { JSONObject() }
    val kind = data.optString("kind", "message")
    /**
     * Only ordinary messages can be mine; date, call and spacer rows are never right-aligned.
     */
    val mine = data.optBoolean("mine") && kind == "message"
    // Emoji-only messages, standalone stickers and video notes are drawn without a bubble background.
    val transparent = data.optBoolean("emojiOnly") || data.optString("sticker").isNotEmpty() && data.optJSONObject("story") == null || objects(data, "media").any { it.optString("type") == "video_note" }
    val blocks = ArrayList<Block>()
    val bubble = RectF()
    /**
     * Starts at 1 so that a row never ends up with zero height; each build path overwrites it.
     */
    var height = 1f
    /**
     * Shared by build() and buildText(): each section is placed at this y and then pushes it down
     * past its own height plus a gap.
     */
    private var cursorY = 0f

    init {
        // This init block sits after the property initializers, so data, kind, mine and
        // transparent are already set when build() reads them.
        build()
    }

    private fun build() {
        if (kind == "spacer") {
            // A spacer only reserves vertical space and adds no blocks.
            height = data.optDouble("height", 1.0).toFloat()
            return
        }
        // Example for a call with width 360 and text measuring 100: bubbleWidth = min(336, 100 +
        // 47 + 1) = 148, left = (360 - 148) / 2 = 106, and the text wraps at 148 - 47 = 101.
        if (kind == "date" || kind == "call") {
            val text = data.optString(if (kind == "call") "call" else "text")
            val textWidth = TextPaint().apply { textSize = 13f }.measureText(text).let { ceil(it) }
            val bubbleWidth = min(width - 24f, textWidth + (if (kind == "call") 47f else 24f) + 1f)
            // The extra 14 covers the 6-pixel top and bottom insets of the text block plus a small
            // margin.
            val labelHeight = textLayout(text, bubbleWidth - (if (kind == "call") 47f else 24f), 13f).height + 14f
            bubble.set((width - bubbleWidth) / 2f, 10f, (width + bubbleWidth) / 2f, 10f + labelHeight)
            blocks.add(Block(RectF(bubble.left + 12f, bubble.top + 6f, bubble.right - 12f, bubble.bottom - 6f), kind, text, size = 13f))
            height = bubble.bottom + 10f
            return
        }
        val sender = data.optString("sender")
        // A sender header and avatar gutter appear only on other people's messages that name a
        // sender.
        val groupedSender = sender.isNotEmpty() && !mine
        val wideVideo = objects(data, "media").any { it.optString("type") == "video_note" && it.optBoolean("expanded") }
        // Example: width 400, no expanded video note, grouped sender gives 400 * .765 - 36 = 270;
        // the floor of 80 guards very narrow rows.
        val maxWidth = max(80f, width * (if (wideVideo) .94f else .765f) - if (groupedSender) 36f else 0f)
        val media = objects(data, "media")
        val links = objects(data, "links")
        val text = data.optString("text")
        val timeText = data.optString("time")
        // Any attachment, quote or sender header makes the bubble take the full available width.
        val hasWideAttachment = media.isNotEmpty() || links.isNotEmpty() || data.optJSONObject("post") != null ||
            data.optJSONObject("story") != null || data.optString("reply").isNotEmpty() || groupedSender
        // A missing, zero or negative emojiSize falls back to 16, which is also the size used for
        // the main text.
        val emojiSize = data.optDouble("emojiSize", 16.0).toFloat().takeIf { it > 0f } ?: 16f
        val textLength = TextPaint().apply { textSize = emojiSize }.measureText(text)
        // Transparent rows take a fixed video-note size (358 expanded, 236 otherwise), text width
        // plus 20 when a positive emojiSize is given, or 176. Bubbles with attachments use
        // maxWidth. Plain bubbles use text width plus 20, raised to 236 with comments, 132 with
        // auto-delete, 210 when forwarded and 80 otherwise, all capped at maxWidth. A missing
        // emojiSize reads as NaN, so the comparison is false.
        var minWidth = if (transparent) {
            min(if (media.any { it.optString("type") == "video_note" }) if (wideVideo) 358f else 236f else if (data.optDouble("emojiSize") > 0) 20f + textLength else 176f, maxWidth)
        } else if (hasWideAttachment) maxWidth
        else min(maxWidth, max(if (data.optBoolean("comments")) 236f else if (!data.isNull("autoDeleteSeconds")) 132f
        else 80f, max(20f + textLength, if (data.optString("forwarded").isNotEmpty()) 210f else 0f)))
        // A story without media gets a width between 160 and 232 that follows the text length.
        if (data.optJSONObject("story") != null && media.isEmpty()) minWidth = min(maxWidth, max(160f, min(232f, textLength + 20f)))
        // Room for the time caption: 8 pixels of padding on each side, plus 23 for the delivery
        // mark on own messages.
        val labelWidth = 16f + TextPaint().apply { textSize = 11f }.measureText(expiryCaption(data, timeText)) + if (mine) 23f else 0f
        if (data.optBoolean("comments")) minWidth = max(minWidth, min(236f, maxWidth))
        // Bubbles with a background grow to fit the rounded-up caption width, still capped at
        // maxWidth.
        if (!transparent) minWidth = max(minWidth, min(maxWidth, ceil(labelWidth)))
        // Own bubbles end at 95% of the row; others start at 5%, shifted 36 right to leave space
        // for the avatar.
        val bubbleLeft = if (mine) width * .95f - minWidth else width * .05f + if (groupedSender) 36f else 0f
        // 8 pixels of padding on each side of the bubble.
        val textWidth = minWidth - 16f
        cursorY = 18f
        if (groupedSender && !transparent) buildText(textWidth, bubbleLeft, minWidth, data.optString("sender"), 12f, true, "sender", "profile", maxLines = 1)
        // buildText returns at once on an empty string, so this adds nothing and moves nothing
        // when the message is not forwarded.
        buildText(textWidth, bubbleLeft, minWidth, data.optString("forwarded"), 12f, type = "forwarded", maxLines = 2)
        if (data.optString("reply").isNotEmpty()) {
            // The quote block has a fixed height of 66; the cursor later moves 74, leaving an
            // 8-pixel gap.
            blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + 66f), "reply", data.optString("reply"), action = "focusReply"))
            if (data.optString("replyEmoji").isNotEmpty()) blocks.add(Block(RectF(bubbleLeft + 26f, cursorY + 30f, bubbleLeft + 50f, cursorY + 54f), "stillSticker", uri = data.optString("replyEmoji"), action = "focusReply", headers = data.optJSONObject("replyEmojiHeaders")?.let { headers ->
                headers.keys().asSequence().associateWith(headers::optString)
            } ?: emptyMap()))
            cursorY += 74f
        }
        val story = data.optJSONObject("story")
        if (story != null) {
            buildText(textWidth, bubbleLeft, minWidth, story.optString("title"), 12f, type = "secondary")
            // The story panel is at most 144 wide with a fixed height; the image frame below is a
            // centred 112-wide column inside it.
            val panel = RectF(bubbleLeft + 8f, cursorY, bubbleLeft + 8f + min(144f, textWidth), cursorY + 199.11111f)
            blocks.add(Block(panel, "panel", action = "story", background = themeColor(story.optString("background", "#111111"))))
            val frame = RectF(panel.centerX() - 56f, cursorY, panel.centerX() + 56f, panel.bottom)
            // At most four images are shown: one fills the frame, two sit side by side, three put
            // two on top and one full width below, and four form a 2x2 grid.
            val panelMedia = objects(story, "media").take(4)
            panelMedia.forEachIndexed { index, itemMedia ->
                val single = panelMedia.size == 1 || (panelMedia.size == 3 && index == 2)
                val cellHeight = frame.height() / if (panelMedia.size > 2) 2 else 1
                // Example for the third of three items: single is true, top = frame.top + 1 *
                // cellHeight, and the cell spans the full 112. For the second of four: x runs from
                // 56 to 112 and the cell sits in the top half.
                blocks.add(Block(RectF(frame.left + if (single) 0f else index % 2 * 56f, frame.top + if (panelMedia.size > 2) index / 2 * cellHeight else 0f, frame.left + if (single) 112f else 56f + if (single) 0f else index % 2 * 56f, frame.top + if (panelMedia.size > 2) index / 2 * cellHeight + cellHeight else cellHeight),
                    "image", action = "story", uri = itemMedia.optString("uri"), headers = headers(itemMedia), clip = frame))
            }
            objects(story, "overlays").forEach { overlay ->
                val centerX = frame.left + overlay.optDouble("x").toFloat() * 112f
                val centerY = frame.top + overlay.optDouble("y").toFloat() * frame.height()
                val scale = overlay.optDouble("size", .3).toFloat()
                if (overlay.optString("type") == "sticker") {
                    // The sticker side is 112 * scale, so the default scale of .3 gives 33.6.
                    val half = 112f * scale / 2f
                    blocks.add(Block(RectF(centerX - half, centerY - half, centerX + half, centerY + half),
                        "stillSticker", uri = overlay.optString("uri"), clip = frame))
                } else {
                    // The defaults give a font size of .065 * 112 * .3 / .8 = 2.73 and a text
                    // width of 112 * .8 * .3 / .8 = 33.6, the same as a default sticker.
                    val fontSize = max(1f, overlay.optDouble("fontSize", .065).toFloat() * 112f * scale / .8f)
                    val overlayWidth = max(1f, 112f * overlay.optDouble("textWidth", .8).toFloat() * scale / .8f)
                    val overlayLayout = textLayout(overlay.optString("text"), overlayWidth, fontSize, true)
                    val r = RectF(centerX - overlayWidth / 2f, centerY - overlayLayout.height / 2f, centerX + overlayWidth / 2f, centerY + overlayLayout.height / 2f)
                    blocks.add(Block(r, "overlay", overlay.optString("text"), size = fontSize, bold = true,
                        color = themeColor(overlay.optString("color", "#ffffff")),
                        background = themeColor(overlay.optString("background", "transparent"), 0), clip = frame))
                }
            }
            cursorY = panel.bottom + 8f
        }
        val post = data.optJSONObject("post")
        if (post != null) {
            // 28 narrower than the bubble text to leave room for the post card's own padding.
            val titleWidth = textWidth - 28f
            val titleLayout = textLayout(post.optString("title"), titleWidth, 16f, true)
            val bodyLayout = if (post.optString("text").isEmpty()) null else textLayout(post.optString("text"), titleWidth, 14f)
            // Example: title 40 tall, body 80 tall, author present gives 54 + 40 + (60 + 8) + 24 =
            // 186; the title counts for at most 44 and the body for at most 60.
            val postHeight = 54f + min(44, titleLayout.height) + (if (bodyLayout == null) 0 else min(60, bodyLayout.height) + 8) + if (post.optString("author").isEmpty()) 0f else 24f
            blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + postHeight), "post", post.optString("title"), action = "post"))
            cursorY += postHeight + 8f
            objects(post, "options").forEach { option ->
                val optionHeight = max(46f, textLayout(option.optString("text"), titleWidth, 15f).height + 24f)
                blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + optionHeight), "pollOption", option.optString("text"),
                    action = if (post.optBoolean("answered")) "post" else "pollVote", value = option.optInt("id").toString(), size = 15f))
                cursorY += optionHeight + 6f
            }
            if (objects(post, "options").isNotEmpty()) {
                // The summary row has no action unless the viewer may see the votes; both labels
                // are user-facing text.
                blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + 38f), "pollOption",
                    "${if (post.optBoolean("canViewVotes")) "Все ответы" else "Ответов"} · ${post.optInt("votes")}",
                    action = if (post.optBoolean("canViewVotes")) "post" else "", size = 13f))
                cursorY += 44f
            }
        }
        for (item in media) {
            val type = item.optString("type")
            val id = item.optInt("index").toString()
            if (listOf("image", "video", "video_note").contains(type)) {
                // A video note is square at the text width; other visual media use 1.05 times the
                // width, capped at 250.
                val mediaHeight = if (type == "video_note") textWidth else min(250f, textWidth * 1.05f)
                blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + mediaHeight), type, action = "media", value = id,
                    uri = item.optString("preview"), headers = headers(item)))
                cursorY += mediaHeight + 6f
            } else {
                // Voice messages get a 40-tall player row; any other type is shown as a 50-tall
                // file row.
                val attachmentHeight = if (type == "voice") 40f else 50f
                blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + attachmentHeight), if (type == "voice") "voice" else "file",
                    if (type == "voice") time(item.optDouble("duration")) else item.optString("name"),
                    action = "media", value = id, uri = item.optString("uri"), size = 13f))
                cursorY += attachmentHeight + 6f
                if (type == "voice" && item.optBoolean("canTranscribe")) {
                    val transcript = item.optJSONObject("transcript")
                    val busy = transcript?.optBoolean("busy") ?: false
                    // The toggle label follows the transcript state: busy, open or closed.
                    buildText(textWidth, bubbleLeft, minWidth, when {
                        busy -> "Распознаём речь…"
                        transcript?.optBoolean("open") ?: false -> "Скрыть текст"
                        else -> "Расшифровать"
                    }, 12f, type = "transcribe", action = "transcribe", id = id)
                    // The transcript text is laid out only when it is open and finished.
                    if (!busy && transcript != null && transcript.optBoolean("open")) buildText(textWidth, bubbleLeft, minWidth, transcript.optString("text"), 14f, type = "transcript")
                }
            }
        }
        // The main text comes after the media and before the link cards.
        buildText(textWidth, bubbleLeft, minWidth, text, emojiSize)
        for (link in links) {
            // Contact cards are 140 tall and channel cards 96. Other links fit their bold title,
            // which wraps 64 narrower to clear the preview image, and are at least 52 tall.
            val linkHeight = if (link.optBoolean("contact")) 140f else if (link.optBoolean("channel")) 96f
            else max(52f, textLayout(link.optString("title"), textWidth - 64f, 14f, true).height + 24f)
            blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + minWidth - 8f, cursorY + linkHeight), "link", link.optString("title"),
                action = "link", value = link.optString("url"), size = 14f, bold = true))
            val linkImage = link.optString("preview")
            // The preview is a 44-pixel square, fixed near the top for contacts and vertically
            // centred otherwise.
            if (linkImage.isNotEmpty()) blocks.add(Block(RectF(bubbleLeft + 20f, cursorY + if (link.optBoolean("contact")) 18f else linkHeight / 2f - 22f,
                bubbleLeft + 64f, cursorY + if (link.optBoolean("contact")) 62f else linkHeight / 2f + 22f), "avatar", uri = linkImage, headers = headers(link)))
            cursorY += linkHeight + 8f
        }
        if (data.optString("sticker").isNotEmpty()) {
            // An emoji-only sticker is drawn slightly smaller, 136 against 160.
            val stickerHeight = if (data.optBoolean("emojiOnly")) 136f else 160f
            blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleLeft + 8f + stickerHeight, cursorY + stickerHeight), "sticker", action = "sticker", uri = data.optString("sticker")))
            cursorY += stickerHeight + 4f
        }
        val bubbleRight = bubbleLeft + minWidth
        // The time row leaves 23 pixels on the right for the delivery mark on own messages.
        blocks.add(Block(RectF(bubbleLeft + 8f, cursorY, bubbleRight - 8f - if (mine) 23f else 0f, cursorY + 15f), "time", timeText, size = 11f))
        if (mine) blocks.add(Block(RectF(bubbleRight - 27f, cursorY - 1f, bubbleRight - 8f, cursorY + 15f), "delivery"))
        cursorY += 19f
        var reactionX = bubbleLeft + 8f
        for (reaction in objects(data, "reactions")) {
            // An emojiUri whose text is "null" counts as no custom emoji.
            val emojiUri = reaction.optString("emojiUri").let { if (it == "null") "" else it }
            val label = if (emojiUri.isEmpty()) "${reaction.optString("text")} ${reaction.optInt("count")}" else reaction.optInt("count").toString()
            // Pills fit the label plus 16, or 38 when an emoji icon sits on the left, and never
            // exceed the text width.
            val pillWidth = min(textWidth, TextPaint().apply { textSize = 12f }.measureText(label) + if (emojiUri.isEmpty()) 16f else 38f)
            // Wrap reactions onto the next row when they overflow the bubble.
            if (reactionX + pillWidth > bubbleRight - 8f) {
                cursorY += 28f
                reactionX = bubbleLeft + 8f
            }
            blocks.add(Block(RectF(reactionX, cursorY, reactionX + pillWidth, cursorY + 23f), "reaction", label, action = "reaction",
                value = reaction.optString("text"), uri = emojiUri, size = 12f))
            if (emojiUri.isNotEmpty()) blocks.add(Block(RectF(reactionX + 5f, cursorY + 2f, reactionX + 24f, cursorY + 21f), "sticker",
                action = "reaction", value = reaction.optString("text"), uri = emojiUri))
            reactionX += pillWidth + 6f
        }
        // Moves the cursor past the last row of reactions, which the loop itself never does.
        if (objects(data, "reactions").isNotEmpty()) cursorY += 28f
        if (data.optBoolean("comments")) {
            blocks.add(Block(RectF(bubbleLeft + 8f, cursorY + 6f, bubbleLeft + minWidth - 8f, cursorY + 48f),
                "comments", "Комментарии  ·  ${data.optInt("commentsCount", 0)}",
                action = "comments", color = palette.accent, size = 14f, bold = true))
            cursorY += 50f
        }
        // The bubble top is always 10; the bottom sits 4 below the last section.
        bubble.set(bubbleLeft, 10f, bubbleLeft + minWidth, cursorY + 4f)
        height = bubble.bottom + 4f
        // Place custom emoji over their character ranges in the laid-out message text.
        blocks.find { it.type == "text" && it.text == text }?.let { textBlock ->
            val textLayout = textLayout(text, textBlock.rect.width(), textBlock.size, mentionColor = palette.accent,
                links = objects(data, "textLinks"), formats = objects(data, "textFormats"))
            objects(data, "textEmoji").forEach editorEmoji@{ editorRange ->
                val start = editorRange.optInt("start")
                val end = start + editorRange.optInt("length")
                // Ranges outside the text, empty ranges and ranges that wrap across two lines are
                // skipped.
                if (start < 0 || end <= start || end > text.length) return@editorEmoji
                val line = textLayout.getLineForOffset(start)
                if (textLayout.getLineForOffset(end - 1) != line) return@editorEmoji
                val left = textLayout.getPrimaryHorizontal(start)
                // In right-to-left text the width is subtracted, so left and right may be swapped;
                // abs and the midpoint below handle both orders.
                val right = left + textLayout.paint.measureText(text, start, end) * if (textLayout.isRtlCharAt(start)) -1f else 1f
                // The emoji square is capped at 1.15 times the font size and is at least 1 pixel.
                val size = min(textBlock.size * 1.15f, max(1f, abs(right - left)))
                blocks.add(Block(RectF(textBlock.rect.left + (left + right) / 2f - size / 2f,
                    textBlock.rect.top + (textLayout.getLineTop(line) + textLayout.getLineBottom(line)) / 2f - size / 2f,
                    textBlock.rect.left + (left + right) / 2f + size / 2f,
                    textBlock.rect.top + (textLayout.getLineTop(line) + textLayout.getLineBottom(line)) / 2f + size / 2f),
                    "sticker", uri = editorRange.optString("uri"), value = "textEmoji"))
            }
        }
        // The 28-pixel avatar sits in the left gutter, level with the bubble bottom. Its fallback
        // label is the sender's first character, and an emoji avatar URI wins over the plain
        // avatar.
        if (groupedSender) blocks.add(Block(RectF(width * .05f, bubble.bottom - 28f, width * .05f + 28f, bubble.bottom),
            "avatar", data.optString("sender").take(1), "profile", size = 13f, bold = true, uri = data.optJSONObject("emojiAvatar")?.optString("uri") ?: data.optString("avatar")))
    }

    // Lays out a text line inside the bubble and advances the vertical cursor.
    private fun buildText(textWidth: Float, left: Float, bubbleWidth: Float, text: String, size: Float = 16f, bold: Boolean = false, type: String = "text", action: String = "", id: String = "", maxLines: Int = Int.MAX_VALUE) {
        // Empty text adds no block and leaves the cursor where it is.
        if (text.isEmpty()) return
        // The main text moves 16 right when quote ranges exist; forwarded labels wrap 22 narrower.
        val quoteInset = if (type == "text" && objects(data, "quoteRanges").isNotEmpty()) 16 else 0
        val labelLayout = textLayout(text, textWidth - if (type == "forwarded") 22 else quoteInset, size, bold, lines = maxLines,
            formats = if (type == "text") objects(data, "textFormats") else emptyList())
        blocks.add(Block(RectF(left + 8f + quoteInset, cursorY, left + bubbleWidth - 8f, cursorY + labelLayout.height), type, text, action, id, size = size, bold = bold))
        // A 5-pixel gap follows every text block.
        cursorY += labelLayout.height + 5f
    }

    /**
     * Turns an optional headers object into a string map; a missing object gives an empty map.
     */
    private fun headers(media: JSONObject): Map<String, String> =
        media.optJSONObject("headers")?.let { headers -> headers.keys().asSequence().associateWith(headers::optString) } ?: emptyMap()
}

/**
 * Matches @ followed by 1 to 15 letters, digits, underscores, dots or hyphens. The @ may not
 * follow a word character, @, dot or slash, and the match may not be followed by more of those
 * characters, so longer handles do not match at all.
 */
val mentionRegex = Regex("(?<![\\w@./])@[\\p{L}\\p{N}_.-]{1,15}(?![\\p{L}\\p{N}_.-])")

/**
 * Entries that are not objects are dropped, and a missing array gives an empty list.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.let {
    (0 until it.length()).mapNotNull(it::optJSONObject)
}.orEmpty()
/**
 * Under a distinct JVM name, so this plain-function form does not clash with the extension above.
 */
@JvmName("objectsOf") fun objects(json: JSONObject, key: String) = json.objects(key)

/**
 * Accepts "transparent", rgb()/rgba() with alpha as a 0 to 1 fraction, hex colours and the names
 * Color.parseColor knows. Any parse failure returns the fallback.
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
        // Short hex forms double each digit, so "#abc" becomes "#aabbcc".
        val full = if (h.length == 3 || h.length == 4) h.map { "$it$it" }.joinToString("") else h
        // CSS #RRGGBBAA is reordered to Android's #AARRGGBB
        return@runCatching Color.parseColor("#${if (full.length == 8) full.takeLast(2) + full.dropLast(2) else full}")
    }
    Color.parseColor(color)
}.getOrDefault(fallback)

/**
 * Scales the colour's existing alpha instead of replacing it: alpha 255 at opacity .5 becomes 127,
 * and the RGB bits are kept.
 */
fun alphaColor(color: Int, opacity: Float): Int = (((Color.alpha(color) * opacity).toInt().coerceIn(0, 255)) shl 24) or (color and 0x00FFFFFF)

/**
 * Used both to measure heights and to build the geometry that custom emoji are placed on.
 */
fun textLayout(text: String, width: Float, size: Float, bold: Boolean = false, color: Int = Color.WHITE, lines: Int = Int.MAX_VALUE, mentionColor: Int? = null, links: List<JSONObject> = emptyList(), formats: List<JSONObject> = emptyList()): StaticLayout {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
    val value = SpannableString(text)
    // mentionColor only switches mention styling on; mentions get an underline and a medium
    // typeface, and the colour value itself is not applied.
    mentionColor?.let { for (match in mentionRegex.findAll(text)) { value.setSpan(UnderlineSpan(), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); value.setSpan(TypefaceSpan("sans-serif-medium"), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) } }
    formats.forEach { format ->
        val start = format.optInt("start")
        val end = start + format.optInt("length")
        if (start < 0 || end <= start || end > text.length) return@forEach
        if (format.optBoolean("bold")) value.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (format.optBoolean("underline")) value.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    links.forEach { link ->
        val start = link.optInt("start")
        val end = start + link.optInt("length")
        if (start >= 0 && end > start && end <= text.length) value.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // The width is at least 1 pixel; text beyond the line limit is ellipsized at the end, and
    // 16-pixel text gets 3 pixels of extra line spacing instead of 1.
    return StaticLayout.Builder.obtain(value, 0, text.length, paint, width.toInt().coerceAtLeast(1))
        .setIncludePad(false)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(lines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setLineSpacing(if (size == 16f) 3f else 1f, 1f)
        .build()
}

fun time(seconds: Double): String {
    // Fractions are dropped and negatives become zero: 125.7 gives "2:05".
    val value = seconds.toInt().coerceAtLeast(0)
    return "${value / 60}:${(value % 60).toString().padStart(2, '0')}"
}

/**
 * Without auto-delete, the caption is just the time.
 */
fun expiryCaption(data: JSONObject, time: String): String {
  if (data.isNull("autoDeleteSeconds")) return time
  val expiresAt = data.optDouble("expiresAt", 0.0)
  // With an expiry time, the remaining seconds are rounded up and clamped between 0 and the
  // auto-delete period; without one, the full period is shown.
  val seconds = if (expiresAt > 0) Math.ceil((expiresAt - System.currentTimeMillis()) / 1000.0).toInt().coerceIn(0, data.optInt("autoDeleteSeconds").coerceAtLeast(0)) else data.optInt("autoDeleteSeconds")
  val label = when {
    // Example: 95 gives "1:35", 30 gives "30с", and 0 or less gives an empty label while the clock
    // symbol is still kept.
    seconds >= 60 -> "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    seconds <= 0 -> ""
    else -> "${seconds}с"
  }
  return "◷ $label  $time"
}
