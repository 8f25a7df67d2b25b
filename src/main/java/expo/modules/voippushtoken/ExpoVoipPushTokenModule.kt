/*
 * Exposes an Expo module that, on Android, keeps call-handoff state in the "nechat_call_handoff"
 * shared preferences and checks or opens the overlay and full-screen-intent permission screens.
 * JavaScript stores server origins and clears accepted calls through it, and reads a stored
 * accepted call back as a map of its query parameters. Calls that need a React context do nothing,
 * or report null or false, when none exists.
 */
package expo.modules.voippushtoken

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray

class ExpoVoipPushTokenModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoVoipPushToken")
    Events("onRegistration", "notification")
    // Token registration is a no-op on Android.
    Function("registerVoipPushToken") {
      null
    }
    // The whole list is kept as one JSON array string under "origins"; apply() writes it to disk
    // in the background.
    Function("setServerOrigins") { origins: List<String> ->
      appContext.reactContext?.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE)
        ?.edit()
        ?.putString("origins", JSONArray(origins).toString())
        ?.apply()
    }
    Function("setCallSessionCookie") { cookie: String? ->
      appContext.reactContext?.let { CallSessionCredentials.save(it, cookie) }
    }
    Function("getAcceptedCall") {
      val context = appContext.reactContext ?: return@Function null
      val prefs = context.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE)
      val uri = prefs.getString("accepted_uri", null) ?: return@Function null
      // An accepted call is only handed off for one minute.
      if (System.currentTimeMillis() - prefs.getLong("accepted_at", 0L) > 60_000L) {
        return@Function null
      }
      val parsed = Uri.parse(uri)
      // A parameter without a value maps to an empty string, and a repeated key keeps only its
      // first value.
      parsed.queryParameterNames.associateWith { parsed.getQueryParameter(it).orEmpty() }
    }
    // Removing both keys makes the next getAcceptedCall return null.
    Function("clearAcceptedCall") {
      appContext.reactContext
        ?.getSharedPreferences("nechat_call_handoff", Context.MODE_PRIVATE)
        ?.edit()
        ?.remove("accepted_uri")
        ?.remove("accepted_at")
        ?.apply()
    }
    Function("endCall") { callId: String ->
      appContext.reactContext?.let { CallTermination.end(it, callId) }
    }
    Function("isCallEnded") { callId: String ->
      appContext.reactContext?.let { CallTermination.ended(it, callId) } ?: false
    }
    Function("canDrawOverlays") {
      appContext.reactContext?.let(Settings::canDrawOverlays) ?: false
    }
    Function("openOverlaySettings") {
      val context = appContext.reactContext ?: return@Function false
      // NEW_TASK is needed because the launch comes from an application context, not an activity.
      try {
        context.startActivity(
          Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
      } catch (_: ActivityNotFoundException) {
        false
      }
    }
    Function("canUseFullScreenIntent") {
      val context = appContext.reactContext ?: return@Function false
      // The full-screen intent permission can only be withheld from API 34 on.
      Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }
    Function("openFullScreenIntentSettings") {
      val context = appContext.reactContext ?: return@Function false
      // Below API 34 nothing is opened, yet true is still returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        context.startActivity(
          Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
      true
    }
  }
}
