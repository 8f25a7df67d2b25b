package expo.modules.nechatlist

// Only the first row's top inset and the last row's bottom inset take part in the comparison
fun sameRowInsets(
  oldPosition: Int,
  newPosition: Int,
  oldLast: Int,
  newLast: Int,
  oldTop: Float,
  newTop: Float,
  oldBottom: Float,
  newBottom: Float,
): Boolean = (if (oldPosition == 0) oldTop else 0f) == (if (newPosition == 0) newTop else 0f) &&
  (if (oldPosition == oldLast) oldBottom else 0f) == (if (newPosition == newLast) newBottom else 0f)
