/*
 * Returns animation bytes for a uri from a disk cache under filesDir. On a miss it promotes a
 * validated copy from older cache directories, or downloads the bytes over http(s) with size
 * limits and validates them as Lottie JSON before storing. New entries are written to a .part file
 * and then renamed into place. An epoch counter shared by raw, prewarm and clear lets in-flight
 * work see that a clear or an empty prewarm happened, and then skip caching. prewarm queues
 * downloads on a two-thread pool and records outcomes in the wanted, done and failed sets that
 * progress reports, while prune caps the cache at 128 MiB.
 */
package expo.modules.nechatlist

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import org.json.JSONObject

object VectorSources {
  /**
   * Striped locks: calls for the same cache key share a lock, so one uri is never fetched or
   * written twice at once, though unrelated keys whose hashes collide modulo 32 also wait on each
   * other.
   */
  private val locks = Array(32) { Any() }
  /**
   * Work that captured an older value stops caching or queueing.
   */
  @Volatile private var epoch = 0
  private val warm: ExecutorService = Executors.newFixedThreadPool(2)
  private val wanted = Collections.synchronizedSet(mutableSetOf<String>())
  private val done = Collections.synchronizedSet(mutableSetOf<String>())
  private val failed = Collections.synchronizedSet(mutableSetOf<String>())
  /**
   * When false, queued prewarm tasks drop their uri from wanted instead of fetching it.
   */
  @Volatile var foreground = true

  private fun key(uri: String) = rawKey(MediaCacheIdentity.key(uri))

  /**
   * Produces 64 lowercase hex characters, the name shape that clear deletes.
   */
  private fun rawKey(uri: String) = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray())
    .joinToString("") { "%02x".format(it) }

  private fun bounded(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      // Checked before each write, so exactly limit bytes passes and one more throws.
      require(output.size() + read <= limit) { "Animation too large" }
      output.write(buffer, 0, read)
    }
    return output.toByteArray()
  }

  /**
   * The mask clears the sign bit so negative hashes still index 0..31; a hashCode of -1 becomes
   * 2147483647, which maps to slot 31.
   */
  fun raw(context: Context, uri: String): ByteArray = synchronized(locks[(MediaCacheIdentity.key(uri).hashCode() and 0x7fffffff) % locks.size]) {
    val generation = epoch
    val directory = File(context.filesDir, "animated_resources_v1").apply { mkdirs() }
    val target = File(directory, key(uri))
    // Empty or oversized files count as misses; touching the modified time keeps a hit from being
    // pruned soon.
    if (target.isFile && target.length() in 1..4_194_304L) {
      target.setLastModified(System.currentTimeMillis())
      return target.readBytes()
    }
    // Older cache locations that may already hold the animation for any candidate form of the uri
    val legacy = MediaCacheIdentity.candidates(uri).flatMap { candidate ->
      var fnv = 0x811c9dc5.toInt()
      var djb = 5381
      for (char in candidate) {
        fnv = fnv xor char.code
        fnv *= 0x01000193
        djb = ((djb shl 5) + djb) xor char.code
      }
      val hashed = "${Integer.toUnsignedString(fnv, 16)}-${Integer.toUnsignedString(djb, 16)}.json"
      // Percent-encodes the uri, restores a few reserved characters and turns the remaining %
      // signs into underscores.
      val encoded = "${URLEncoder.encode(candidate, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~").replace("%", "_")}.json"

      listOf(
        File(directory, rawKey(candidate)),
        File(context.cacheDir, "native_stickers_v1/${rawKey(candidate)}"),
        File(context.cacheDir, "skia_stickers_json_v2/$hashed"),
        File(context.cacheDir, "stickers_json/$encoded"),
      )
    }
    // The first file that exists with a valid size and parses wins; invalid files are skipped.
    for (file in legacy) {
      if (!file.isFile || file.length() !in 1..4_194_304L) continue
      val bytes = file.readBytes()
      try {
        animation(bytes) // malformed legacy bytes are not promoted or served
        File(directory, "${target.name}.part").apply {
          writeBytes(bytes)
          renameTo(target)
        }
      } catch (_: Exception) {
        continue
      }
      return bytes
    }
    val url = URL(MediaCacheIdentity.network(uri))
    require(url.protocol == "https" || url.protocol == "http")
    val connection = url.openConnection() as HttpURLConnection
    connection.connectTimeout = 8_000
    connection.readTimeout = 12_000
    val bytes = try {
      // A non-2xx status throws, and finally still disconnects.
      require(connection.responseCode in 200..299)
      connection.inputStream.use { bounded(it, 4_194_304) }
    } finally {
      connection.disconnect()
    }
    // Validation comes before caching, so bad downloads are never stored.
    animation(bytes)
    // A clear during the download still returns bytes but leaves the cache untouched.
    if (generation != epoch) return bytes
    val temporary = File(directory, "${target.name}.part")
    try {
      temporary.writeBytes(bytes)
      check(temporary.renameTo(target))
    } finally {
      // After a successful rename this only removes leftovers from a failed write.
      temporary.delete()
    }
    // Without force, pruning runs at most once per 60 seconds.
    prune(context)
    return bytes
  }

  // Lottie JSON (gunzipped when needed) with layers and a size of 1 to 1024 on each side.
  private fun animation(bytes: ByteArray) {
    val raw = JSONObject(json(bytes).decodeToString())
    require(raw.has("layers") && raw.optInt("w") in 1..1024 && raw.optInt("h") in 1..1024) { "Invalid animation" }
  }

  fun json(bytes: ByteArray): ByteArray {
    // Gzip magic bytes; the decompressed output is bounded to 8 MiB.
    if (bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
      return GZIPInputStream(bytes.inputStream()).use { bounded(it, 8_388_608) }
    }
    require(bytes.size <= 8_388_608)
    return bytes
  }

  fun prewarm(context: Context, sources: List<Map<String, Any>>) {
    val uris = sources.mapNotNull { it["uri"] as? String }
    if (uris.isEmpty()) {
      // An empty list acts as a cancel for queued work.
      epoch += 1
      return
    }
    val generation = epoch
    warm.execute {
      if (generation != epoch) return@execute
      val keys = uris.map { MediaCacheIdentity.key(it) }.distinct()
      val cached = keys.filter { uri ->
        MediaCacheIdentity.candidates(uri).any { candidate ->
          val target = File(context.filesDir, "animated_resources_v1/${rawKey(candidate)}")
          target.isFile && target.length() in 1..4_194_304L
        }
      }.toSet()
      done += cached
      failed -= cached
      wanted += cached
      keys.forEach { uri ->
        if (uri !in cached && (wanted.add(uri) || failed.remove(uri))) warm.execute {
          if (generation != epoch || !foreground) {
            wanted.remove(uri)
            return@execute
          }
          try {
            raw(context, uri)
            done += uri
            failed -= uri
          } catch (_: Exception) {
            failed += uri
          }
        }
      }
      warm.execute { prune(context, force = true) }
    }
  }

  /**
   * Newest first, skipping in-progress .part files.
   */
  internal fun trimSnapshot(files: Array<File>): List<Triple<File, Long, Long>> =
    files.filter { it.isFile && !it.name.endsWith(".part") }
      .map { Triple(it, it.lastModified(), it.length()) }
      .sortedByDescending { it.second }

  private val lastTrim = AtomicLong(0)

  private fun prune(context: Context, force: Boolean = false) {
    val now = SystemClock.uptimeMillis()
    val previous = lastTrim.get()
    if (!force && now - previous < 60_000 || !lastTrim.compareAndSet(previous, now)) return
    val files = File(context.filesDir, "animated_resources_v1").listFiles()
      ?.let { trimSnapshot(it) }
      ?: return
    var total = 0L
    files.forEach { (file, modified, length) ->
      total += length
      // For 100, 30 and 10 MiB files, the running totals are 100, 130 and 140 MiB, so the last two
      // are deleted unless they were touched after the snapshot.
      if (total > 128L * 1024 * 1024 && file.lastModified() == modified) file.delete()
    }
  }
  fun progress(): Map<String, Int> {
    // Iterating a synchronized set needs its lock; done and failed count only keys that are still
    // wanted.
    val total = synchronized(wanted) { wanted.toSet() }
    val ready = synchronized(done) { done.toSet() }
    val errors = synchronized(failed) { failed.toSet() }
    return mapOf("total" to total.size, "done" to ready.count { it in total }, "failed" to errors.count { it in total })
  }

  fun clear(context: Context) {
    epoch += 1
    wanted.clear()
    done.clear()
    failed.clear()
    // Only 64-hex names are deleted, so .part files are left in place.
    File(context.filesDir, "animated_resources_v1").listFiles()?.filter { it.name.matches(Regex("[a-f0-9]{64}")) }?.forEach { it.delete() }
  }
}
