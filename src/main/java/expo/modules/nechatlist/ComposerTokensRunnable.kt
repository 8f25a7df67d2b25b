/*
 * Replaces the module's token map, and registers tokenCopyListener on the clipboard service only
 * while tokenClipboard is still null.
 */
package expo.modules.nechatlist

import android.content.ClipboardManager
import android.content.Context

/**
 * Composer token-text map runnable.
 */
internal class ComposerTokensRunnable(
  private val module: NechatNativeListModule,
  private val map: Map<String, String>
) : Runnable {
  override fun run() {
    module.composerTokens = map
    if (module.tokenClipboard == null) {
      // A missing context or a failed cast leaves it null, so a later run tries again.
      module.tokenClipboard = (module.appContext.reactContext
        ?.getSystemService(Context.CLIPBOARD_SERVICE)) as? ClipboardManager
      module.tokenClipboard?.addPrimaryClipChangedListener(module.tokenCopyListener)
    }
  }
}
