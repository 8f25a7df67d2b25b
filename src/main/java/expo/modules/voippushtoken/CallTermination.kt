package expo.modules.voippushtoken

import android.content.Context
import android.content.Intent
import com.lanletra.IncomingCallService

// Calls ended from the app. The ids are kept in the hand-off preferences, so isCallEnded still
// answers for them after the JavaScript side reloads.
object CallTermination {
  fun end(context: Context, callId: String) {
    val prefs = context.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE)
    prefs.edit().putStringSet("ended_calls", prefs.getStringSet("ended_calls", null).orEmpty() + callId).apply()
    // Stopping the service without STOP_SERVICE sends no decline; its onDestroy finishes the call
    // screen.
    if (callId == IncomingCallService.activeUuid) {
      context.stopService(Intent(context, IncomingCallService::class.java))
    }
  }

  fun ended(context: Context, callId: String): Boolean =
    context.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE)
      .getStringSet("ended_calls", null).orEmpty().contains(callId)
}
