/*
 * Parses a JSON theme string into colors, each passed through themeColor with a fixed default,
 * plus a gradient flag.
 */
package expo.modules.nechatlist

import org.json.JSONObject

class Palette(val json: String) {
    /**
     * Malformed JSON falls back to an empty object, so every field takes its default instead of
     * throwing.
     */
    private val data = runCatching { JSONObject(json) }.getOrDefault(JSONObject())

    val card = themeColor(data.optString("card", "#222222"))
    val text = themeColor(data.optString("text", "#ffffff"))
    val button = themeColor(data.optString("button", "#5045ff"))
    val buttonText = themeColor(data.optString("buttonT", "#ffffff"))
    val accent = themeColor(data.optString("accent", "#635bff"))
    val background = themeColor(data.optString("background", "#111111"))
    /**
     * optBoolean yields false when the key is absent.
     */
    val gradient = data.optBoolean("messageGradient")
}
