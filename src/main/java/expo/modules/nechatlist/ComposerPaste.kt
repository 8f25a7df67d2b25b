/*
 * Hooks the composer's text action menus through global focus changes. start registers a focus
 * listener and checks the view that already has focus. Each EditText that gains focus under the
 * tagged view has both action-mode callbacks replaced by wrappers that still delegate to the saved
 * ones. stop unregisters the listener and puts the saved pair back. The map links attach and stop,
 * so start must run before stop for anything to be restored.
 */
package expo.modules.nechatlist

import android.content.ClipboardManager
import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import java.util.WeakHashMap

/**
 * Adds a paste item to the composer's selection/insertion action menus
 * when the clipboard carries a URI, and calls `emit` instead of the
 * framework paste for it. Only EditTexts under a view tagged
 * `nechat-composer` are wrapped; `stop` restores the original callbacks.
 */
internal class ComposerPaste(private val root: View, private val emit: () -> Unit) {
  private val listener = ViewTreeObserver.OnGlobalFocusChangeListener { _, new -> attach(new) }
  /**
   * Holds the saved original (selection, insertion) callbacks for each wrapped EditText. Weak keys
   * let a discarded field drop out without calling stop. Presence here blocks a second wrap, which
   * would nest wrappers and save a wrapper as the original.
   */
  private val attached = WeakHashMap<EditText, Pair<ActionMode.Callback?, ActionMode.Callback?>>()

  fun start() {
    root.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
    // Focus may already sit in the composer before the listener exists, so it is checked once
    // here.
    attach(root.findFocus())
  }

  fun stop() {
    // Removing from a dead observer throws, hence the isAlive check; in that case the listener is
    // left on the old tree.
    if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnGlobalFocusChangeListener(listener)
    for ((editText, callbacks) in attached) {
      editText.customSelectionActionModeCallback = callbacks.first
      editText.customInsertionActionModeCallback = callbacks.second
    }
    attached.clear()
  }

  private fun composer(view: View?): Boolean {
    var node: View? = view
    while (node != null) {
      // Walks up through the parents, so the tag may be on the EditText itself or on any ancestor.
      if (node.tag == "nechat-composer") return true
      node = node.parent as? View
    }
    return false
  }

  private fun hasAttachment(): Boolean {
    val clipboard = root.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboard.primaryClip ?: return false
    // A single item with a URI is enough. A clipboard holding only text returns false, and the
    // framework paste stays in charge.
    for (i in 0 until clip.itemCount) {
      if (clip.getItemAt(i).uri != null) return true
    }
    return false
  }

  private fun wrap(old: ActionMode.Callback?): ActionMode.Callback =
    object : ActionMode.Callback {
      // With no original callback, returning true lets the mode start.
      override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = old?.onCreateActionMode(mode, menu) ?: true

      override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        var changed = old?.onPrepareActionMode(mode, menu) ?: false
        // Runs on every prepare, so the item shows only while the clipboard holds a URI. It is not
        // added twice when the menu already has a paste entry.
        if (hasAttachment() && menu.findItem(android.R.id.paste) == null) {
          menu.add(0, android.R.id.paste, 0, android.R.string.paste)
          changed = true
        }
        return changed
      }

      override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // The clipboard is checked again at click time because it may have changed. Without a URI,
        // the click falls through to the original callback.
        if (item.itemId == android.R.id.paste && hasAttachment()) {
          emit()
          mode.finish()
          return true
        }
        return old?.onActionItemClicked(mode, item) ?: false
      }

      override fun onDestroyActionMode(mode: ActionMode) {
        old?.onDestroyActionMode(mode)
      }
    }

  private fun attach(view: View?) {
    if (view !is EditText || !composer(view)) return
    if (attached.containsKey(view)) return
    val callbacks = Pair(view.customSelectionActionModeCallback, view.customInsertionActionModeCallback)
    attached[view] = callbacks
    view.customSelectionActionModeCallback = wrap(callbacks.first)
    view.customInsertionActionModeCallback = wrap(callbacks.second)
  }
}
