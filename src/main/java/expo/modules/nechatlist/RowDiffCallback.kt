/*
 * Tells DiffUtil that rows match by key. A row is unchanged only with an equal MessageLayout and
 * equal edge insets, so a row that becomes or stops being first or last under nonzero insets is
 * rebound.
 */
package expo.modules.nechatlist

import androidx.recyclerview.widget.DiffUtil

class RowDiffCallback(
  private val oldRows: List<ChatRow>,
  private val newRows: List<ChatRow>,
  private val oldTop: Float,
  private val newTop: Float,
  private val oldBottom: Float,
  private val newBottom: Float,
) : DiffUtil.Callback() {
  override fun getOldListSize(): Int = oldRows.size
  override fun getNewListSize(): Int = newRows.size
  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldRows[oldItemPosition].key == newRows[newItemPosition].key
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
    oldRows[oldItemPosition].layout == newRows[newItemPosition].layout &&
      sameRowInsets(oldItemPosition, newItemPosition, oldRows.lastIndex, newRows.lastIndex, oldTop, newTop, oldBottom, newBottom)
}
