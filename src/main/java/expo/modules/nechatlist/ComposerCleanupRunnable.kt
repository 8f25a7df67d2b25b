package expo.modules.nechatlist

/**
 * Composer cleanup runnable.
 */
internal class ComposerCleanupRunnable(
  private val module: NechatNativeListModule
) : Runnable {
  override fun run() {
    // Releases the paste watcher and the inset layout listener.
    module.paste?.stop()
    // Cleared after stop, so a second run finds null and does nothing.
    module.paste = null
    // A dead ViewTreeObserver is skipped, because removing a listener from it throws.
    module.insetView?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(module.insetListener)
    module.insetView = null
  }
}
