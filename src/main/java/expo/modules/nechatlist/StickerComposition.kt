/*
 * Turns sticker bytes into a Lottie composition: VectorSources.json supplies the JSON text,
 * normalize adds a missing "ks" object to each layer, and the result is parsed synchronously. The
 * JSONObject constructor throws on text that is not valid JSON.
 */
package expo.modules.nechatlist

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import org.json.JSONObject
import kotlin.text.Charsets

object StickerComposition {
  fun parse(bytes: ByteArray): LottieComposition? {
    val json = JSONObject(String(VectorSources.json(bytes), Charsets.UTF_8))
    normalize(json)
    // The null cache key skips Lottie's cache, and value is null when parsing fails.
    return LottieCompositionFactory.fromJsonStringSync(json.toString(), null).value
  }

  // Gives every layer a transform object, also inside precomp assets.
  private fun normalize(json: JSONObject) {
    json.optJSONArray("layers")?.let { layers ->
      for (i in 0 until layers.length()) {
        val layer = layers.optJSONObject(i) ?: continue
        if (layer.optJSONObject("ks") == null) layer.put("ks", JSONObject())
        // Recursing on the layer reaches any layers or assets nested within it.
        normalize(layer)
      }
    }
    json.optJSONArray("assets")?.let { assets ->
      for (i in 0 until assets.length()) {
        assets.optJSONObject(i)?.let(::normalize)
      }
    }
  }
}
