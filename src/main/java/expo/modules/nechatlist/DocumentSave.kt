/*
 * Saves a cached file in two steps. open checks a file URI against the cache directory, stores the
 * file and promise in pending, and launches the create-document picker. The host must route the
 * activity result for REQUEST into result. result clears pending, resolves false on cancel, and
 * otherwise copies the file to the chosen URI on one background thread. Only one save can be
 * outstanding at a time.
 */
package expo.modules.nechatlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import expo.modules.kotlin.Promise
import java.io.File
import java.util.concurrent.Executors

/**
 * Saves a document through the SAF picker: CREATE_DOCUMENT grants write
 * access via the returned URI. Files are taken only from the app's cache
 * directory — no path may point at arbitrary storage.
 */
class DocumentSave {
  private var pending: Pair<File, Promise>? = null
  private val worker = Executors.newSingleThreadExecutor()

  fun open(activity: Activity, context: Context, uri: String, name: String, promise: Promise) {
    if (pending != null) {
      promise.reject("SAVE_BUSY", "Сохранение уже открыто", null)
      return
    }
    try {
      val parsed = Uri.parse(uri)
      // Only file: URIs pass. The path is canonicalized so ../ segments or symlinks cannot get
      // past the prefix check, and Path.startsWith compares whole components, so a sibling folder
      // such as cache2 does not match cache.
      require(parsed.scheme == "file")
      val source = File(requireNotNull(parsed.path)).canonicalFile
      require(source.isFile && source.toPath().startsWith(context.cacheDir.canonicalFile.toPath()))
      // Strips any directory part from the suggested title, so "a/b\c.pdf" becomes "c.pdf", and
      // control characters become underscores. A blank result falls back to document.
      val clean = name
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\p{Cntrl}]"), "_")
        .ifBlank { "document" }
      // The MIME type comes from the lowercased extension. A name with no dot gives an empty
      // extension and the octet-stream fallback.
      val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(clean.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
      // Set before launching, so a failure in startActivityForResult is caught here and pending is
      // cleared, which frees the busy check.
      pending = source to promise
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mime
        putExtra(Intent.EXTRA_TITLE, clean)
      }
      activity.startActivityForResult(intent, REQUEST)
    } catch (error: Exception) {
      pending = null
      promise.reject("SAVE_FAILED", "Не удалось открыть сохранение файла", error)
    }
  }

  fun result(context: Context, resultCode: Int, data: Intent?) {
    // A result with nothing pending, such as a second delivery, is ignored.
    val (source, promise) = pending ?: return
    val target = data?.data
    pending = null
    if (resultCode != Activity.RESULT_OK || target == null) {
      promise.resolve(false)
      return
    }
    // The copy runs off the calling thread. Mode "wt" truncates an existing target so no old bytes
    // remain past the new content.
    worker.execute {
      try {
        source.inputStream().use { input ->
          context.contentResolver.openOutputStream(target, "wt").use { output ->
            requireNotNull(output)
            input.copyTo(output)
          }
        }
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("SAVE_FAILED", "Не удалось сохранить файл", error)
      }
    }
  }

  companion object {
    const val REQUEST = 48219
  }
}
