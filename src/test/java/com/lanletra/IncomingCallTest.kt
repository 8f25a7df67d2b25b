/*
 * Drives IncomingCallService and IncomingCallActivity with the intents that push builds, checking
 * the notification, the ringtone, the wake lock, the 30-second timeout, the call screen and the
 * answer paths. The players list is shared state that the MediaPlayer create listener fills, so a
 * test can see whether ringing started. The static activeUuid outlives a test and is cleared after
 * each one. Time moves only through later, which runs the main looper forward.
 */
package com.lanletra

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(NotificationManager::class.java)
  private val players = ArrayList<MediaPlayer>()
  private val url = "chat/call?type=video&chat_id=other&room=5"

  init {
    // The system ringtone setting gets a content uri, so the service has a ringtone to play.
    Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, "content://media/internal/audio/media/7")
    // Every data source is given media info with a 600 000 ms duration and no preparation delay,
    // so the shadow player can prepare and start.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
  }

  @After
  fun noCallShowing() { IncomingCallService.activeUuid = null }

  /**
   * Builds the service intent; the payload's from_user_id, chat_id and caller_avatar, together
   * with url, feed the deep link and the avatar seed that later tests check.
   */
  private fun push(uuid: String?, foregroundCall: Boolean = false) = Intent(app, IncomingCallService::class.java)
    .putExtra("uuid", uuid).putExtra("name", "Anna").putExtra("isVideo", false).putExtra("foregroundCall", foregroundCall)
    .putExtra("payload", """{"from_user_id":"u7","chat_id":"ch9","caller_avatar":"a.png"}""")
    .putExtra("url", url)

  /**
   * Creates the service and delivers the first start command with start id 1; later starts on the
   * same controller use ids 2 and up.
   */
  private fun service(intent: Intent) = Robolectric.buildService(IncomingCallService::class.java, intent).create().startCommand(0, 1)

  /**
   * setClass changes the intent it is given, so the same push extras are sent to the activity
   * instead of the service.
   */
  private fun screen(intent: Intent) =
    Robolectric.buildActivity(IncomingCallActivity::class.java, intent.setClass(app, IncomingCallActivity::class.java)).setup().get()

  private fun root(activity: IncomingCallActivity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

  /**
   * single() fails unless exactly one view has this content description, so a call alone also
   * asserts that the button exists.
   */
  private fun button(activity: IncomingCallActivity, label: String) =
    ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

  /**
   * After the click the looper runs 640 ms forward, so work posted with a delay by the click also
   * runs.
   */
  private fun tap(activity: IncomingCallActivity, label: String) {
    button(activity, label).performClick()
    later(640)
  }

  /**
   * Advances the looper clock by ms and runs every task that falls due.
   */
  private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

  @Test
  fun aPushShowsTheCallRingsAndStopsAfter30Seconds() {
    val service = service(push("c1")).get()
    val shown = shadowOf(notifications).getNotification(12345)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(shown.channelId).importance)
    assertEquals("Anna", shown.extras.getString("android.title"))
    assertNotNull(shown.fullScreenIntent)
    assertNotEquals(0, shown.smallIcon.resId)
    assertTrue(players.single().isLooping && shadowOf(players.single()).state == ShadowMediaPlayer.State.STARTED)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // At 29 999 ms the service is still running; one more millisecond reaches 30 000 ms and it
    // stops itself.
    later(29_999)
    assertFalse(shadowOf(service).isStoppedBySelf)
    later(1)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun aRepeatOnlyRefreshesForACallShownInTheAppAndNoUuidStops() {
    // In vibrate mode no MediaPlayer is created, which players.isEmpty() confirms further down.
    app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
    val controller = service(push("c1"))
    val first = shadowOf(notifications).getNotification(12345)
    controller.withIntent(push("c1")).startCommand(0, 2)
    // A repeat push for the call already shown posts nothing new, so the notification is the same
    // object.
    assertSame(first, shadowOf(notifications).getNotification(12345))
    // The same call marked as shown in the app refreshes the notification onto a low-importance
    // channel with no full-screen intent.
    controller.withIntent(push("c1", true)).startCommand(0, 3)
    val refreshed = shadowOf(notifications).getNotification(12345)
    assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(refreshed.channelId).importance)
    assertNull(refreshed.fullScreenIntent)
    ShadowPowerManager.clearWakeLocks()
    // The wake locks are cleared first, so the null check shows that a new foreground call takes
    // no wake lock.
    controller.withIntent(push("c2", true)).startCommand(0, 4)
    assertEquals("c2", IncomingCallService.activeUuid)
    assertNull(ShadowPowerManager.getLatestWakeLock())
    assertTrue(players.isEmpty())
    assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    // An intent without a uuid makes the service stop itself.
    controller.withIntent(Intent(app, IncomingCallService::class.java)).startCommand(0, 5)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun theScreenShowsTheCallerAndIgnoresBack() {
    val activity = screen(push("c1").putExtra("isVideo", true))
    // The masked hash is never negative, so seed % 12 picks one of the 12 emoji and seed % 360
    // gives the hue of the background's first gradient colour.
    val seed = "u7".hashCode() and 0x7fffffff
    // Every child except the last is a TextView, and the test reads their texts in order.
    val texts = (0 until root(activity).childCount - 1).map { (root(activity).getChildAt(it) as TextView).text.toString() }
    assertEquals(listOf("NECHAT", listOf("🌟", "🦊", "🐼", "🐨", "🐯", "🦁", "🐬", "🦋", "🌻", "🌈", "🐧", "🐻")[seed % 12], "Anna", "Входящий видеозвонок"), texts)
    assertEquals(Color.HSVToColor(floatArrayOf((seed % 360).toFloat(), .62f, .47f)), (root(activity).background as GradientDrawable).colors!![0])
    button(activity, "Отклонить")
    button(activity, "Ответить")
    // Back is swallowed, so the screen stays open.
    activity.onBackPressed()
    assertFalse(activity.isFinishing)

    // An empty intent makes the screen fall back to fixed text for the name and the call kind.
    val unnamed = screen(Intent())
    assertEquals("Входящий звонок", (root(unnamed).getChildAt(2) as TextView).text)
    assertEquals("Входящий аудиозвонок", (root(unnamed).getChildAt(3) as TextView).text)
  }

  @Test
  fun answerOpensTheAppWithTheCallAndStopsTheService() {
    val activity = screen(push("c1"))
    tap(activity, "Ответить")
    // The link takes chatId and otherUserId from the payload and type from the url's query, so it
    // says video even though isVideo is false.
    assertEquals("nechat://chat/call?callId=c1&chatId=ch9&otherUserId=u7&otherName=Anna&otherAvatar=a.png&type=video&isIncoming=true" +
      "&acceptedInCallKit=true", shadowOf(app).nextStartedActivity.dataString)
    val stop = shadowOf(app).nextStartedService
    // Answering stops the service with a STOP_SERVICE action that carries no uuid.
    assertEquals("STOP_SERVICE", stop.action)
    assertNull(stop.getStringExtra("uuid"))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun theNotificationsAnswerActionUnlocksFirstAndACancelShowsTheScreenAgain() {
    val service = service(push("c1")).get()
    // The notification's second action is the answer; its PendingIntent's saved intent opens the
    // screen.
    val answer = shadowOf(shadowOf(service).lastForegroundNotification.actions[1].actionIntent).savedIntent
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    // The device is locked before the screen opens, so answering has to wait for the keyguard to
    // go away.
    keyguard.setKeyguardLocked(true)
    val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, answer).setup().get()
    val before = root(activity)
    later(0)
    // Setting the lock again makes the shadow report the pending dismissal as cancelled; the
    // screen stays open with a rebuilt root and shows no toast.
    keyguard.setKeyguardLocked(true)
    assertFalse(activity.isFinishing)
    assertFalse(before === root(activity))
    assertNull(ShadowToast.getLatestToast())
    tap(activity, "Ответить")
    // Unlocking completes the dismissal, and only then does the app open with the call link.
    keyguard.setKeyguardLocked(false)
    assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("nechat://chat/call?callId=c1&"))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun answerActionOnTheServiceOpensTheAppWithTheCallUrl() {
    val controller = service(push("c1"))
    controller.withIntent(Intent("ANSWER_ACTION").putExtra("uuid", "c1")).startCommand(0, 2)
    val opened = shadowOf(app).nextStartedActivity
    // The opened intent carries the uuid, the answer action and the raw url as extras, and its
    // data is the url behind the nechat scheme.
    assertEquals(listOf("c1", "answer", url, "nechat://$url"), listOf("uuid", "action", "url").map { opened.getStringExtra(it) } + opened.dataString)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun theNotificationReceiverClosesAtOnce() {
    // The receiver activity finishes during setup, before any interaction.
    assertTrue(Robolectric.buildActivity(NotificationReceiverActivity::class.java).setup().get().isFinishing)
  }
}
