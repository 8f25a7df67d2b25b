package expo.modules.nechatlist

import expo.modules.kotlin.Promise
import kotlin.Unit

/**
 * Same body as AttachmentRemovalPromiseResolver; both resolve with null.
 */
internal class RemovalPromiseResolver(private val promise: Promise) : Function0<Unit> {
  override fun invoke() = promise.resolve(null)
}
