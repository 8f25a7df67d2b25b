package expo.modules.voippushtoken

import android.content.Context

// The session cookie sent with a call decline. IncomingCallService finds read by reflection, so it
// stays a static method on this class name.
object CallSessionCredentials {
  fun save(context: Context, cookie: String?) {
    val editor = context.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE).edit()
    // A null or empty cookie clears the stored session.
    if (cookie.isNullOrEmpty()) editor.remove("session_cookie") else editor.putString("session_cookie", cookie)
    editor.apply()
  }

  @JvmStatic
  fun read(context: Context): String? =
    context.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE).getString("session_cookie", null)
}
