/*
 * Declares the native calls of the nechat_vector library, which is loaded the first time this
 * object is used.
 */
package expo.modules.nechatlist

import android.graphics.Bitmap

object VectorBridge {
  init {
    System.loadLibrary("nechat_vector")
  }

  /**
   * The returned handle is the one passed to every other call.
   */
  external fun create(data: ByteArray): Long

  external fun destroy(handle: Long)

  external fun duration(handle: Long): Double

  external fun frameCount(handle: Long): Int

  external fun render(
    handle: Long,
    timestamp: Double,
    bitmap: Bitmap,
  ): Boolean
}
