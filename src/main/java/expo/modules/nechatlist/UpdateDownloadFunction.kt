package expo.modules.nechatlist

/**
 * Stores a download entry under its uri and redraws the visible rows.
 */
class UpdateDownloadFunction : (kotlin.Array<out kotlin.Any?>) -> kotlin.Unit  {
  /**
   * Each slot is cast directly, so a value of another type throws ClassCastException before any
   * entry is stored.
   */
  override fun invoke(args: kotlin.Array<out kotlin.Any?>): kotlin.Unit {
    val owner = args[0] as expo.modules.nechatlist.NativeChatList
    val download = args[1] as kotlin.collections.Map<*, *>
    // A missing "uri" key becomes the string "null", so all such downloads share one entry.
    val uri = download["uri"].toString()
    owner.downloads[uri] = org.json.JSONObject(download)
    owner.refreshVisible()
  }
}
