package expo.modules.nechatlist

import android.graphics.RectF

/**
 * A positioned element. Every field except rect and type has a default, so a block can be built
 * from those two alone.
 */
data class Block(
  val rect: RectF,
  val type: String,
  val text: String = "",
  val action: String = "",
  val id: String = "",
  val uri: String = "",
  val headers: Map<String, String> = emptyMap(),
  val size: Float = 16f,
  val bold: Boolean = false,
  /** Text color override, or null. */
  val color: Int? = null,
  /** Background color override, or null. */
  val fill: Int? = null,
  val radius: Float = 12f,
  val frame: RectF? = null,
  val column: String = "",
) {
  val value get() = id
  val background get() = fill
  val clip get() = frame
}
