/*
 * Exercises the VoIP push-token module together with the incoming-call screen and service: a
 * decline pressed on the screen is run by the service and posted to the saved server origins, an
 * answered call is handed off through shared preferences, and ending a call stops the service and
 * screen. A local https server records each decline's path, cookie and body in a queue. SDK level,
 * socket factory and the service's active uuid are process-wide and restored after each test.
 */
package expo.modules.voippushtoken

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import com.ixvalix.nechat.MainActivity
import com.lanletra.IncomingCallActivity
import com.lanletra.IncomingCallService
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import expo.modules.kotlin.AppContext
import expo.modules.localTls
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class ExpoVoipPushTokenModuleTest {
  /**
   * Kept so restore can undo the SDK_INT change made by the settings test.
   */
  private val sdk = Build.VERSION.SDK_INT
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val app = activity.application
  private val host = AppContext(activity).also { it.register(ExpoVoipPushTokenModule()) }
  private val sockets = HttpsURLConnection.getDefaultSSLSocketFactory()
  private var server: HttpsServer? = null
  // Each decline the server got: path, Cookie header and body.
  private val received = LinkedBlockingQueue<List<String>>()

  @After
  fun restore() {
    server?.stop(0)
    HttpsURLConnection.setDefaultSSLSocketFactory(sockets)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    IncomingCallService.activeUuid = null
  }

  private fun call(name: String, vararg args: Any?) = host.call("ExpoVoipPushToken", name, *args)

  // An https server on this machine, trusted by this test alone, answering each path with reply(path).
  private fun serve(reply: (String) -> String): String {
    val tls = localTls()
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/") { exchange ->
        val path = exchange.requestURI.path
        // Cookie is null when the request carries none.
        received.add(listOf(path, exchange.requestHeaders.getFirst("Cookie"), exchange.requestBody.readBytes().decodeToString()))
        val body = reply(path).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    // The origin tests hand to setServerOrigins.
    return "https://127.0.0.1:${server!!.address.port}"
  }

  // The call screen for uuid, where the user presses label.
  private fun press(uuid: String, label: String) {
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, Intent(app, IncomingCallActivity::class.java)
      .putExtra("uuid", uuid).putExtra("name", "Anna").putExtra("payload", """{"chat_id":"ch9","from_user_id":"u7"}""")).setup().get()
    // single() fails unless exactly one view matches the label by text or content description.
    ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
    // Runs work the click posted with a delay.
    ShadowLooper.idleMainLooper(640, TimeUnit.MILLISECONDS)
  }

  // The decline the screen sends, run by the service.
  private fun decline(uuid: String) {
    press(uuid, "Отклонить")
    // The screen's decline starts the service; here that intent is run in a freshly created
    // service.
    val stop = shadowOf(app).nextStartedService
    Robolectric.buildService(IncomingCallService::class.java, stop).create().startCommand(0, 1)
  }

  @Test
  fun aDeclineGoesWithTheSessionToTheSavedOriginsUntilOneConfirms() {
    // An origin with user info is skipped; "Call not found" does not confirm.
    val origin = serve { if (it.startsWith("/a/")) """{"success":true,"message":"Call not found"}""" else """{"success":true}""" }
    // No token is reported on this platform.
    assertNull(call("registerVoipPushToken"))
    // The first origin carries user info and is skipped; the second's trailing slashes collapse,
    // so the call goes to /a/api/mobile/voip/call-action.
    call("setServerOrigins", listOf(origin.replace("//", "//u@") + "/u", "$origin/a//", origin))
    call("setCallSessionCookie", "sid=42")
    decline("c1")
    // Waits up to 20 s for the first decline; the !! fails the test when none came.
    val (path, cookie, body) = received.poll(20, TimeUnit.SECONDS)!!
    assertEquals(listOf("/a/api/mobile/voip/call-action", "sid=42"), listOf(path, cookie))
    assertEquals("""{"call_id":"c1","action":"decline"}""", JSONObject(body).toString())
    // The /a/ origin answered "Call not found", so the decline moved on to the bare origin, which
    // confirmed.
    assertEquals("/api/mobile/voip/call-action", received.poll(20, TimeUnit.SECONDS)!![0])
    call("setCallSessionCookie", null)
    decline("c2")
    // Without a session cookie no decline is sent at all.
    assertNull(received.poll(2, TimeUnit.SECONDS))
  }

  @Test
  fun anAnsweredCallIsHandedOffForOneMinute() {
    press("c1", "Ответить")
    @Suppress("UNCHECKED_CAST")
    val accepted = call("getAcceptedCall") as Map<String, String>
    // Chat and user ids come from the payload and the name from the intent; every value is a
    // string and the avatar is empty.
    assertEquals(mapOf("callId" to "c1", "chatId" to "ch9", "otherUserId" to "u7", "otherName" to "Anna", "otherAvatar" to "",
      "type" to "audio", "isIncoming" to "true", "acceptedInCallKit" to "true"), accepted)
    call("clearAcceptedCall")
    assertNull(call("getAcceptedCall"))
    press("c2", "Ответить")
    // A minute on: the screen wrote the answer's time with the wall clock, which the test cannot move.
    app.getSharedPreferences("nechat_call_handoff", 0).edit().putLong("accepted_at", System.currentTimeMillis() - 60_001).commit()
    assertNull(call("getAcceptedCall"))
  }

  @Test
  fun endCallEndsTheCallThatIsShowing() {
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get()
    val service = Robolectric.buildService(IncomingCallService::class.java, Intent(app, IncomingCallService::class.java)
      .putExtra("uuid", "c1")).create().startCommand(0, 1)
    // Ending a call that is not showing stops no service but still marks it ended.
    call("endCall", "c2")
    assertNull(shadowOf(app).nextStoppedService)
    assertEquals(true, call("isCallEnded", "c2"))
    assertEquals(false, call("isCallEnded", "c1"))
    call("endCall", "c1")
    assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(true, call("isCallEnded", "c1"))
    // Destroying the service finishes the call screen.
    service.destroy()
    assertTrue(screen.isFinishing)
  }

  @Test
  fun theOverlayAndFullScreenSettings() {
    assertEquals(false, call("canDrawOverlays"))
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call("canDrawOverlays"))
    assertEquals(true, call("openOverlaySettings"))
    val overlay = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:com.ixvalix.nechat", overlay.action to overlay.dataString)

    // At the default SDK the full-screen permission reads false and its settings screen opens; at
    // TIRAMISU it reads true and nothing is opened.
    assertEquals(false, call("canUseFullScreenIntent"))
    assertEquals(true, call("openFullScreenIntentSettings"))
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
    assertEquals(true, call("canUseFullScreenIntent"))
    assertEquals(true, call("openFullScreenIntentSettings"))
    assertNull(shadowOf(app).nextStartedActivity)
    // From here on, starting an activity nothing resolves fails, so opening overlay settings
    // returns false.
    shadowOf(app).checkActivities(true)
    assertEquals(false, call("openOverlaySettings"))
  }
}
