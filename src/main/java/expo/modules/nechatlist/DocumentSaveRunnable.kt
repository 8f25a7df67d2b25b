/*
 * Forwards the stored activity, context, uri, name and promise to the module's documentSave.open
 * when run; the promise is passed on rather than settled here.
 */
package expo.modules.nechatlist

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.Promise

/**
 * Document save runnable.
 */
internal class DocumentSaveRunnable(
  private val module: NechatNativeListModule,
  private val activity: Activity, private val context: Context, private val uri: String, private val name: String,
  private val promise: Promise
) : Runnable {
  override fun run() = module.documentSave.open(activity, context, uri, name, promise)
}
