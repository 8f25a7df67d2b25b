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
  val value: String = "",
  val uri: String = "",
  val headers: Map<String, String> = emptyMap(),
  val size: Float = 16f,
  val bold: Boolean = false,
  /** Text color override, or null. */
  val color: Int? = null,
  /** Background color override, or null. */
  val background: Int? = null,
  val radius: Float = 12f,
  val clip: RectF? = null,
  val column: String = "",
)
