/*
 * Defines an Expo module that gives JavaScript device helpers (battery level, navigation-bar
 * insets, document saving, clipboard text remapping, resource warmup) and registers three native
 * views. Lifecycle hooks tie the parts together: OnCreate and each return to the foreground
 * reinstall the paste watcher and a decor-view layout listener, which recomputes insets and emits
 * onNavigationInsets only when they change. Clipboard changes pass through tokenCopyListener,
 * which rewrites copied text using composerTokens. Memory callbacks registered on the application
 * context post cache trimming to the main thread, and OnDestroy detaches the clipboard listener
 * and those callbacks.
 */
package expo.modules.nechatlist

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class NechatNativeListModule : Module() {
  /**
   * Bridges saveDocument and OnActivityResult: results reach it only when the request code equals
   * DocumentSave.REQUEST.
   */
  internal val documentSave = DocumentSave()
  /**
   * Clipboard read and rewritten by tokenCopyListener; while null the listener finds no clip and
   * returns early.
   */
  internal var tokenClipboard: ClipboardManager? = null
  /**
   * The context the memory callbacks were registered on, kept so OnDestroy unregisters from that
   * same context.
   */
  private var memoryContext: Context? = null
  /**
   * Decor view currently carrying insetListener, compared by identity in installInsets so the
   * listener moves when the decor view changes.
   */
  internal var insetView: View? = null
  private val memoryCallbacks = object : ComponentCallbacks2 {
    override fun onConfigurationChanged(config: Configuration) {}
    override fun onLowMemory() {
      releaseIdleMedia()
    }

    override fun onTrimMemory(level: Int) {
      // Comparison is numeric: RUNNING_MODERATE (5) is skipped, while RUNNING_LOW,
      // RUNNING_CRITICAL, UI_HIDDEN and the background levels all trim.
      if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) releaseIdleMedia()
    }
  }

  private fun releaseIdleMedia() {
    // Trimming is posted to the main looper, so both caches are touched on the UI thread after the
    // current callback returns.
    Handler(Looper.getMainLooper()).post {
      VectorFrames.trimMemory()
      MessageCanvas.trimMemory()
    }
  }
  /**
   * Fires on every global layout pass of the decor view; publishInsets drops passes that change
   * nothing.
   */
  internal val insetListener = ViewTreeObserver.OnGlobalLayoutListener { publishInsets() }
  /**
   * Null until the first publish, and navigationInsets never returns null, so the first publish
   * always sends.
   */
  private var lastInsets: Map<String, Double>? = null

  override fun definition() = ModuleDefinition {
    Name("NechatNativeList")

    AsyncFunction("batteryLevel") {
      // Registering a null receiver for this sticky broadcast returns the last battery intent
      // without installing a receiver.
      val intent = appContext.reactContext?.registerReceiver(
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
      )
      val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
      val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
      // Gives a fraction, e.g. level 45 with scale 100 gives 0.45; a missing intent, a missing
      // extra or a zero scale gives -1.0.
      if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else -1.0
    }

    AsyncFunction("performanceSnapshot") { MemoryStatsFunction(emptyArray()) }

    Function("setMediaOrigins") { origins: List<String>, key: String -> MediaCacheIdentity.configure(origins, key) }
    // Does nothing when there is no React context.
    Function("preloadReactionEffects") { keys: List<String> ->
      appContext.reactContext?.let { MessageCanvas.preloadReactionEffects(it, keys) }
    }

    AsyncFunction("saveDocument") { uri: String, name: String, promise: Promise ->
      val activity = appContext.currentActivity
      val reactContext = appContext.reactContext
      // Both the activity and the React context are needed; without either the promise is rejected
      // and nothing is scheduled.
      if (activity == null || reactContext == null) {
        promise.reject("SAVE_UNAVAILABLE", "Экран недоступен", null)
        return@AsyncFunction
      }
      // The promise is handed to DocumentSaveRunnable on the activity's UI thread; this block does
      // not settle it.
      activity.runOnUiThread(
        DocumentSaveRunnable(this@NechatNativeListModule, activity, reactContext, uri, name, promise)
      )
    }

    // Other request codes are ignored; matching results are dropped when no React context exists.
    OnActivityResult { _, (requestCode, resultCode, data) ->
      if (requestCode == DocumentSave.REQUEST) {
        appContext.reactContext?.let { documentSave.result(it, resultCode, data) }
      }
    }

    // The map goes to ComposerTokensRunnable on the main looper, so it is applied after this
    // synchronous call returns.
    Function("setComposerTokenMap") { tokens: Map<String, String> ->
      Handler(Looper.getMainLooper()).post(ComposerTokensRunnable(this@NechatNativeListModule, tokens))
    }

    Events("onClipboardPaste", "onNavigationInsets")

    // Computed on demand and, unlike the event path, not checked against lastInsets.
    Function("navigationButtonInsets") { navigationInsets() }

    OnCreate {
      installPaste()
      installInsets()
      // The application context is stored so the callbacks can be unregistered in OnDestroy.
      memoryContext = appContext.reactContext?.applicationContext
      memoryContext?.registerComponentCallbacks(memoryCallbacks)
    }
    OnActivityEntersForeground {
      // Reinstalling on each foreground picks up a new activity or decor view; installInsets
      // stacks no second listener on the same view.
      installPaste()
      installInsets()
      // The flag flips at once, while ForegroundOnRunnable runs on a later main-loop pass.
      VectorSources.foreground = true
      Handler(Looper.getMainLooper()).post(ForegroundOnRunnable)
    }
    OnActivityEntersBackground {
      VectorSources.foreground = false
      Handler(Looper.getMainLooper()).post(ForegroundOffRunnable)
    }
    OnDestroy {
      // The listener is removed before the reference is cleared, since afterwards it could no
      // longer be reached.
      tokenClipboard?.removePrimaryClipChangedListener(tokenCopyListener)
      tokenClipboard = null
      memoryContext?.unregisterComponentCallbacks(memoryCallbacks)
      memoryContext = null
      Handler(Looper.getMainLooper()).post(ComposerCleanupRunnable(this@NechatNativeListModule))
    }

    Constant("menuHandoffVersion") { "android-material-expressive" }

    Constants(
      "available" to true,
      "rendererVersion" to 2,
      "experimental" to true,
      "nativeEmojiAvailable" to true,
    )

    Function("prewarmEmojiFrames") { sources: List<Map<String, Any>> ->
      appContext.reactContext?.let { VectorSources.prewarm(it.applicationContext, sources) }
    }
    Function("prewarmStickerFrames") { sources: List<Map<String, Any>>, scale: Double, cacheSize: Int ->
      appContext.reactContext?.let { VectorSources.prewarm(it.applicationContext, sources) }
    }
    AsyncFunction("resourceWarmupProgress") { VectorSources.progress() }
    AsyncFunction("clearResourceCache") {
      appContext.reactContext?.let { VectorSources.clear(it.applicationContext) }
    }

    View(NativeEmojiView::class) {
      UseCSSProps()
      Name("Emoji")
      Prop("uri") { view: NativeEmojiView, uri: String -> view.uri = uri }
      Prop("previewUri") { view: NativeEmojiView, uri: String -> view.previewUri = uri }
      Prop("fps") { view: NativeEmojiView, fps: Int -> view.fps = fps }
      Prop("tintColor") { view: NativeEmojiView, color: String -> view.emojiTint = color }
      Prop("playOnce") { view: NativeEmojiView, playOnce: Boolean -> view.playOnce = playOnce }
      Prop("replayKey") { view: NativeEmojiView, key: String -> view.replayKey = key }
      Prop("primePausedFrame") { view: NativeEmojiView, enabled: Boolean -> view.primePausedFrame = enabled }
      Prop("playing") { view: NativeEmojiView, playing: Boolean -> view.playing = playing }
    }

    View(NativeChatList::class) {
      UseCSSProps()
      Name("List")
      Events("onState", "onAction", "onMenuVisibility")
      Prop("model") { view: NativeChatList, model: Map<String, Any?> -> ChatListModelSetter(view, model) }
      Prop("stickyBottomInset") { view: NativeChatList, inset: Double -> ChatListStickyBottomInsetSetter(view, inset) }
      Prop("scrollEnabled") { view: NativeChatList, enabled: Boolean -> ChatListScrollingEnabledSetter(view, enabled) }
      Prop("highlightedKey") { view: NativeChatList, key: String -> ChatListHighlightedKeySetter(view, key) }
      Prop("playbackEnabled") { view: NativeChatList, enabled: Boolean -> ChatListPlaybackEnabledSetter(view, enabled) }
      Prop("pinVideoNotes") { view: NativeChatList, pinned: Boolean -> ChatListPinVideoNotesSetter(view, pinned) }
      Prop("activeVideoNote") { view: NativeChatList, active: Boolean -> ChatListVideoNoteClearer(view, active) }
      Prop("fadedKey") { view: NativeChatList, key: String -> ChatListFadeSourceSetter(view, key) }
      Prop("hiddenKey") { view: NativeChatList, key: String -> ChatListHiddenKeySetter(view, key) }
      Prop("selectionActive") { view: NativeChatList, active: Boolean -> ChatListSelectionActiveSetter(view, active) }
      Prop("selection") { view: NativeChatList, selection: List<String> -> ChatListSelectedKeysSetter(view, selection) }
      AsyncFunction("scrollToOffset") { view: NativeChatList, offset: Double, animated: Boolean -> ScrollToOffsetFunction()(arrayOf(view, offset, animated)) }
      AsyncFunction("scrollToIndex") { view: NativeChatList, index: Int, align: Double, animated: Boolean -> ScrollToIndexFunction()(arrayOf(view, index, align, animated)) }
      AsyncFunction("scrollToEnd") { view: NativeChatList, animated: Boolean -> view.scrollToEnd(animated) }
      // The promise is passed through, so the JavaScript call settles when the function object
      // settles it.
      AsyncFunction("animateAttachmentRemoval") { view: NativeChatList, key: String, index: Int, animated: Boolean, promise: Promise -> AnimateAttachmentRemovalFunction()(arrayOf(view, key, index, animated), promise) }
      AsyncFunction("animateRemoval") { view: NativeChatList, key: String, animated: Boolean, promise: Promise -> AnimateRemovalFunction()(arrayOf(view, key, animated), promise) }
      AsyncFunction("updateAudio") { view: NativeChatList, state: Map<String, Any> -> view.updateAudio(state) }
      AsyncFunction("updateDownload") { view: NativeChatList, state: Map<String, Any> -> UpdateDownloadFunction()(arrayOf(view, state)) }
    }

    // Pure presentation: no list/scroll props and no events.
    View(NativeChatPreview::class) {
      UseCSSProps()
      Name("Preview")
      Prop("presentation") { view: NativeChatPreview, presentation: Map<String, Any> -> ChatPreviewPresenter(view, presentation) }
    }
  }

  private fun navigationInsets(): Map<String, Double> {
    val decorView = appContext.currentActivity?.window?.decorView
    // Null before the decor view is attached, in which case every edge comes out 0.0.
    val insets = decorView?.let { ViewCompat.getRootWindowInsets(it) }
    val system = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())
    val clickable = insets?.getInsets(WindowInsetsCompat.Type.tappableElement())
    // Example: bottom inset 126 px with a tappable bottom of 126 px at density 2.625 gives 48.0;
    // with a tappable bottom of 0 the edge is 0.0 whatever the navigation-bar inset.
    val density = decorView?.resources?.displayMetrics?.density?.toDouble() ?: 1.0
    // An edge only counts when the navigation bar there has tappable buttons.
    fun edge(value: Int?, clickableValue: Int?): Double =
      if ((clickableValue ?: 0) > 0) (value ?: 0).toDouble() / density else 0.0
    // The top edge is not reported.
    return mapOf(
      "bottom" to edge(system?.bottom, clickable?.bottom),
      "left" to edge(system?.left, clickable?.left),
      "right" to edge(system?.right, clickable?.right),
    )
  }

  private fun publishInsets() {
    val inset = navigationInsets()
    // Map equality compares all three Double values, so layout passes that leave every edge
    // unchanged send nothing.
    if (inset == lastInsets) return
    lastInsets = inset
    sendEvent("onNavigationInsets", inset)
  }

  private fun installInsets() {
    appContext.currentActivity?.runOnUiThread {
      val view = appContext.currentActivity?.window?.decorView
      // Identity check: the same decor view keeps its single registration, so repeated calls do
      // not stack listeners.
      if (view !== insetView) {
        // A dead ViewTreeObserver throws on use, so the listener is only removed from a live one.
        insetView?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(insetListener)
        insetView = view
        view?.viewTreeObserver?.addOnGlobalLayoutListener(insetListener)
      }
      // Runs even when the view is unchanged; publishInsets suppresses a repeat.
      publishInsets()
    }
  }
  /**
   * Current paste watcher on the decor view, replaced by each installPaste.
   */
  internal var paste: ComposerPaste? = null

  /**
   * Keys must be single-character strings, since lookup uses char.toString(); an empty map turns
   * rewriting off.
   */
  internal var composerTokens: Map<String, String> = emptyMap()
  internal val tokenCopyListener = ClipboardManager.OnPrimaryClipChangedListener {
    // Only the first item's text is read; no clip, an empty clip or an item without text ends the
    // listener.
    val clip = tokenClipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
      ?: return@OnPrimaryClipChangedListener
    if (composerTokens.isEmpty()) {
      return@OnPrimaryClipChangedListener
    }
    // Replace each copied character by its mapped text, keeping unmapped ones.
    val remapped = buildList(clip.length) {
      // Example: with {"a" to "α"}, copying "cab" gives "cαb"; iteration is per UTF-16 unit, so a
      // surrogate pair is looked up as two halves.
      for (char in clip) add(composerTokens[char.toString()] ?: char.toString())
    }.joinToString("")
    // setPrimaryClip fires this listener again; the check ends the loop once a pass leaves the
    // text unchanged.
    if (remapped != clip) {
      tokenClipboard?.setPrimaryClip(ClipData.newPlainText("Nechat", remapped))
    }
  }

  private fun installPaste() {
    appContext.currentActivity?.runOnUiThread {
      // The old watcher is stopped before a new one is made for the current decor view, so one
      // runs after each install.
      paste?.stop()
      val decorView = appContext.currentActivity?.window?.decorView
      // No watcher is created when there is no decor view; the event carries an empty payload.
      paste = decorView?.let { ComposerPaste(it) { sendEvent("onClipboardPaste", emptyMap<String, Any>()) } }
      paste?.start()
    }
  }
}
