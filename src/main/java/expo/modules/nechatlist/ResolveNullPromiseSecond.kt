package expo.modules.nechatlist

import expo.modules.kotlin.Promise
import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Same body as ResolveNullPromiseFirst; both resolve with null.
 */
private class ResolveNullPromiseSecond(private val promise: Promise) : Function0<Unit> {
  override fun invoke() = promise.resolve(null)
}
