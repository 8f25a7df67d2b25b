/*
 * Wraps a promise as a no-argument callback that resolves it with null.
 */
package expo.modules.nechatlist

import expo.modules.kotlin.Promise
import kotlin.Unit

internal class AttachmentRemovalPromiseResolver(private val promise: Promise) : Function0<Unit> {
  override fun invoke() = promise.resolve(null)
}
