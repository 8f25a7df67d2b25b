/*
 * Sets the shared VectorFrames.foreground flag to false each time it runs.
 */
package expo.modules.nechatlist

/**
 * Foreground-leave runnable.
 */
internal object ForegroundOffRunnable : Runnable {
  override fun run() { VectorFrames.foreground = false }
}
