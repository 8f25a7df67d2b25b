/*
 * Orders row canvases by their drawn top, translation included, ascending.
 */
package expo.modules.nechatlist

class CanvasTopComparator : Comparator<MessageCanvas> {
  override fun compare(a: MessageCanvas, b: MessageCanvas): Int = compareValues(a.top + a.translationY, b.top + b.translationY)
}
