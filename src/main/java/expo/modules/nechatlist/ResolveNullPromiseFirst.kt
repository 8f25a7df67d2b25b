package expo.modules.nechatlist

import expo.modules.kotlin.Promise
import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Settles the promise with null, so callers get no result value.
 */
private class ResolveNullPromiseFirst(private val promise: Promise) : Function0<Unit> {
  override fun invoke() = promise.resolve(null)
}
