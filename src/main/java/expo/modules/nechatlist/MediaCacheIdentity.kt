/*
 * Treats several origins as one: URLs under any known origin get a cache key under primary, while
 * requests go to the active origin. Glide models combine both, so cached media stays valid
 * whichever origin served it.
 */
package expo.modules.nechatlist

import android.net.Uri

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

object MediaCacheIdentity {
  const val primary = "https://primary.example:15000"

  @Volatile
  private var origins = listOf(
    primary,
    "https://mirror-1.example",
    "https://mirror-2.example",
  )
  @Volatile
  private var active = primary

  @Synchronized
  fun configure(values: List<String>, current: String) {
    // Only bare https origins with no path, query or user info are added, existing entries are
    // kept and duplicates dropped; active switches only to a listed origin.
    origins = (origins + values.filter { it.matches(Regex("https://[^/?#@\\s]+")) }).distinct()
    if (current in origins) active = current
  }

  private fun origin(uri: String) = origins.firstOrNull {
    // Matching requires an exact match or a following slash or question mark, so an origin is not
    // matched by a longer host that shares its prefix.
    uri == it || uri.startsWith("$it/") || uri.startsWith("$it?")
  }

  // Rewrites any known origin (also inside a sticker preview's path parameter) to the primary one.
  fun key(uri: String): String {
    val source = origin(uri) ?: return uri
    val path = uri.substring(source.length)
    if (!path.startsWith("/api/stickers/preview?")) return primary + path
    // The path parameter is decoded, its known origin is replaced by primary, and the result is
    // re-encoded; unknown origins are left as they are.
    return Regex("([?&]path=)([^&#]*)").replace(path) { match ->
      val mediaUri = Uri.decode(match.groupValues[2])
      val mediaOrigin = origin(mediaUri)
      if (mediaOrigin == null) match.value else "${match.groupValues[1]}${
        Uri.encode(primary + mediaUri.substring(mediaOrigin.length), "!'()*")
      }"
    }.let { primary + it }
  }

  fun candidates(uri: String): List<String> {
    // Lists the primary key, the original URL, and the same path under every known origin, without
    // duplicates; a URL with no known origin has only itself.
    if (origin(uri) == null) return listOf(uri)
    val primaryKey = key(uri)
    val aliases = listOf(primaryKey, uri) +
      origins.map { it + primaryKey.substring(primary.length) }
    return aliases.distinct()
  }

  fun network(uri: String): String {
    val source = origin(uri) ?: return uri
    return active + uri.substring(source.length)
  }

  /**
   * The request goes to the active origin while Glide caches under the primary key.
   */
  fun model(uri: String, headers: Headers = Headers.DEFAULT): GlideUrl =
    object : GlideUrl(network(uri), headers) {
      override fun getCacheKey() = key(uri)
    }
}
