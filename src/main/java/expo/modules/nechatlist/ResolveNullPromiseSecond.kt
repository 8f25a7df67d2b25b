package expo.modules.nechatlist

import expo.modules.kotlin.Promise
import kotlin.Unit

/**
 * Same body as ResolveNullPromiseFirst; both resolve with null.
 */
internal class ResolveNullPromiseSecond(private val promise: Promise) : Function0<Unit> {
  override fun invoke() = promise.resolve(null)
}
