/*
 * Sets the shared VectorFrames.foreground flag to true each time it runs.
 */
package expo.modules.nechatlist

/**
 * Foreground-enter runnable.
 */
internal object ForegroundOnRunnable : Runnable {
  override fun run() { VectorFrames.foreground = true }
}
