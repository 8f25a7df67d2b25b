/*
 * Drives the animation frames of NativeEmojiView instances from one main-thread Choreographer
 * loop. Views that share a frame key share one Entry, and each frame callback either starts a
 * native load for the entry on the loader pool or renders the current time into a pooled bitmap on
 * the render pool. Both results are posted back to main, where the entry fields are updated and
 * the loop is restarted. A byte-sized poster cache holds one snapshot per key, so a newly attached
 * view can show a frame before its entry loads. trim drops idle entries once they exceed a small
 * memory budget.
 */
package expo.modules.nechatlist

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.view.Choreographer
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

object VectorFrames : Choreographer.FrameCallback {
  private val main = Handler(Looper.getMainLooper())
  private val loaders: ExecutorService = Executors.newFixedThreadPool(2)
  private val renderers: ExecutorService = Executors.newFixedThreadPool(2)
  private val entries = LinkedHashMap<String, Entry>()
  /**
   * Stops the callback from being posted twice; doFrame clears it first so that calling start()
   * inside the callback can post it again.
   */
  private var scheduled = false
  // Kept outside live Entry objects so the static first frame survives trimming.
  private val posters = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
  }

  // Loads are skipped while in the background; returning resumes frame callbacks.
  var foreground = true
    set(value) {
      field = value
      if (value) start()
    }

  /**
   * Shared per-key state: a handle of 0 means not loaded, front is the bitmap on screen, and free
   * pools spare bitmaps of frameSize for reuse.
   */
  class Entry(val key: String, val uri: String, val frameSize: Int) {
    val views = Collections.newSetFromMap(WeakHashMap<NativeEmojiView, Boolean>())
    var handle = 0L
    var duration = 1.0
    var sourceFps = 60
    var front: Bitmap? = null
    val free = ArrayDeque<Bitmap>()

    /**
     * Volatile because loader threads read it to abandon a load that no view still wants.
     */
    @Volatile
    var requested = false
    var loading = false
    var pending = false
    var elapsed = 0.0
    var last = 0L
    var retry = 0L
    var lastUsed = 0L
  }

  /**
   * Only the first view for a key sets uri and frameSize; later views with the same key reuse
   * them.
   */
  fun attach(view: NativeEmojiView): Entry {
    val key = view.frameKey
    val entry = entries.getOrPut(key) {
      Entry(key, view.uri, view.frameSize)
    }
    entry.views.add(view)
    entry.requested = true
    entry.lastUsed = SystemClock.uptimeMillis()
    // Show the current frame or the cached poster right away.
    (entry.front ?: posters.get(key))?.let(view::showFrame)
    start()
    return entry
  }

  fun detach(view: NativeEmojiView, entry: Entry?) {
    if (entry != null) entry.views.remove(view)
    // A false value lets an in-flight load give up before parsing.
    if (entry != null) entry.requested = entry.views.isNotEmpty()
    trim()
  }

  fun restart(view: NativeEmojiView) {
    entries[view.frameKey]?.let {
      it.elapsed = 0.0
      // With last at 0, the next frame adds no elapsed time, so playback restarts from time zero.
      it.last = 0L
    }
  }

  private fun start() {
    if (!scheduled) {
      scheduled = true
      Choreographer.getInstance().postFrameCallback(this)
    }
  }

  fun trimMemory() {
    posters.evictAll()
    trim(all = true)
  }

  /**
   * Only idle entries with no load or render in flight can be dropped. Each one is estimated at
   * three ARGB bitmaps: a frameSize of 100 counts 120,000 bytes. Unless all is set, the 8 most
   * recently used are kept while poster bytes plus the estimate stay within 20 MB.
   */
  private fun trim(all: Boolean = false) {
    val candidates = entries.values
      .filter { it.views.isEmpty() && !it.pending && !it.loading }
      .sortedByDescending { it.lastUsed }
    var retainedBytes = 0L
    for ((index, entry) in candidates.withIndex()) {
      retainedBytes += entry.frameSize.toLong() * entry.frameSize * 4 * 3
      if (!all && index < 8 && posters.size() + retainedBytes <= 20L * 1024 * 1024) continue
      entries.remove(entry.key)
      // The native handle is freed on the render pool rather than on main.
      val handle = entry.handle
      entry.handle = 0L
      if (handle != 0L) renderers.execute { VectorBridge.destroy(handle) }
      entry.free.clear()
      entry.front = null
    }
  }

  override fun doFrame(frameTimeNanos: Long) {
    scheduled = false
    val now = frameTimeNanos / 1_000_000
    var active = false

    for (entry in entries.values.toList()) {
      val candidates = entry.views.filter(NativeEmojiView::eligible)
      if (candidates.isEmpty()) {
        // Resetting last keeps the time spent hidden from being added when a view becomes eligible
        // again.
        entry.last = 0L
        continue
      }
      entry.lastUsed = now
      active = true

      if (entry.handle == 0L) {
        // After a failed load, retry holds further attempts back for 5 seconds.
        if (!entry.loading && now >= entry.retry) {
          entry.loading = true
          val context = candidates.first().context.applicationContext
          loaders.execute {
            var handle = 0L
            var duration = 1.0
            var sourceFps = 60
            try {
              // Loading is cleared and the entry trimmed, so an unwanted entry can be dropped at
              // once.
              if (!entry.requested || !foreground) {
                main.post {
                  entry.loading = false
                  trim()
                }
                return@execute
              }
              val json = VectorSources.json(VectorSources.raw(context, entry.uri))
              if (entry.requested && foreground) {
                synchronized(parserLock) {
                  handle = VectorBridge.create(json)
                  if (handle != 0L) {
                    duration = VectorBridge.duration(handle)
                    // 90 frames over 3.0 s gives 30 fps; 180 frames over 1.5 s gives 120, which is
                    // capped at 60.
                    sourceFps = kotlin.math.ceil(VectorBridge.frameCount(handle) / duration)
                      .toInt()
                      .coerceIn(1, 60)
                  }
                }
              }
            } catch (_: OutOfMemoryError) {
              // A failed load is retried after the delay set below.
            } catch (_: Exception) {
              // A failed load is retried after the delay set below.
            }
            main.post {
              entry.loading = false
              entry.handle = handle
              entry.duration = duration
              entry.sourceFps = sourceFps
              // Set even on success, but only consulted while handle is still 0.
              entry.retry = SystemClock.uptimeMillis() + 5000
              start()
            }
          }
        }
        continue
      }

      // Highest fps requested by the views, capped by the source's own fps.
      val desired = candidates.maxOf { it.fps.coerceIn(1, 60) }
      val fps = min(entry.sourceFps, desired)
      if (entry.pending) continue
      // At 30 fps the interval is 33.3 ms; the +1 lets a callback after 33 ms pass.
      if (entry.last != 0L && now - entry.last + 1 < 1_000.0 / fps) continue

      val oneShot = candidates.all(NativeEmojiView::playOnce)
      val playing = candidates.any(NativeEmojiView::playing)
      if (entry.last != 0L && playing) {
        // The step is capped at 100 ms, so a long stall advances the animation by at most 0.1 s.
        entry.elapsed += (now - entry.last).coerceAtMost(100L) / 1_000.0
      }
      // Looping playback wraps: with a duration of 2.0, an elapsed time of 2.3 becomes 0.3.
      if (!oneShot) entry.elapsed %= entry.duration
      entry.last = now
      entry.pending = true
      val completed = oneShot && entry.elapsed >= entry.duration
      // Paused views stay on the first frame; a finished one-shot holds its last frame.
      val time = if (!playing) 0.0
      else if (completed) maxOf(0.0, entry.duration - 1.0 / entry.sourceFps)
      else entry.elapsed
      // A poster is copied only when none is cached and no frame has been shown yet.
      val preservePoster = entry.front == null && posters.get(entry.key) == null
      renderers.execute {
        var rendered: Bitmap? = null
        var reserve: Bitmap? = null
        var poster: Bitmap? = null
        val ok = try {
          rendered = if (entry.free.isEmpty()) {
            Bitmap.createBitmap(entry.frameSize, entry.frameSize, Bitmap.Config.ARGB_8888)
          } else entry.free.removeFirst()
          // Keep a spare bitmap in the pool for the next frame.
          if (entry.free.size < 1) {
            reserve = Bitmap.createBitmap(entry.frameSize, entry.frameSize, Bitmap.Config.ARGB_8888)
          }
          val result = VectorBridge.render(entry.handle, time, rendered)
          if (result && preservePoster) {
            poster = rendered.copy(Bitmap.Config.ARGB_8888, false)
          }
          result
        } catch (_: OutOfMemoryError) {
          false
        } catch (_: Exception) {
          false
        }
        main.post {
          if (poster != null) posters.put(entry.key, poster)
          reserve?.let(entry.free::addLast)
          if (ok && rendered != null) {
            val oldFront = entry.front
            entry.front = rendered
            entry.views
              .filter(NativeEmojiView::eligible)
              .forEach { view ->
                view.showFrame(rendered)
                if (completed) view.completeFrame()
              }
            // The previous front bitmap goes back into the pool.
            oldFront?.let(entry.free::addLast)
          } else {
            rendered?.let(entry.free::addLast)
            // After a failed render, the throttle check skips this entry for about a second.
            entry.last = now + 1_000
          }
          entry.pending = false
          // The entry has just stopped pending, so it may now be trimmed.
          trim()
          start()
        }
      }
    }

    trim()
    // The loop stops when no entry has an eligible view; attach, a finished load or render, or a
    // return to the foreground starts it again.
    if (active) start()
  }

  // Serializes native parsing across the loader threads.
  private val parserLock = Any()
}
