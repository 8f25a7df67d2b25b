/*
 * Exercises setIcon on NechatAppIconModule and the deferred switch of launcher aliases. The chosen
 * icon and appearance are stored as one pending index in preferences, and that index names the
 * alias to enable. The swap happens only after the app has stayed stopped for 750 ms; then the
 * pending index goes back to -1. Each test builds its own activity and host, and SDK_INT is
 * restored afterwards.
 */
package expo.modules.nechaticon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import com.ixvalix.nechat.MainActivity
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NechatAppIconModuleTest {
  private val sdk = Build.VERSION.SDK_INT
  /**
   * The same controller drives pause, stop, start and resume in every test, so the lifecycle moves
   * in test order.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val host = AppContext(activity).also { it.register(NechatAppIconModule()) }

  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /**
   * setIcon always returns a HostPromise, so the cast lets each test read value, settled and code.
   */
  private fun setIcon(icon: Int, theme: String) = host.call("NechatAppIcon", "setIcon", icon.toDouble(), theme) as AppContext.HostPromise

  private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  // The launcher entries that are enabled now (DEFAULT is the manifest's state: only NechatIcon0).
  private fun enabledAliases(): List<Int> = (0 until 135).filter {
    val state = activity.packageManager.getComponentEnabledSetting(ComponentName(activity, "com.ixvalix.nechat.NechatIcon$it"))
    // An alias still in its default state counts as enabled only for index 0.
    state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && it == 0)
  }

  /**
   * -1 means nothing is pending.
   */
  private fun pending() = activity.getSharedPreferences("nechat.launcher", Context.MODE_PRIVATE).getInt("pending", -1)

  @Test
  fun setIconChecksTheIconAndAppearance() {
    assertEquals(44, setIcon(44, "dark").value)
    // Dark adds 2, so icon 44 is stored as 134.
    assertEquals(44 * 3 + 2, pending())
    for ((icon, theme) in listOf(45 to "auto", -1 to "auto", 3 to "sepia")) {
      val promise = setIcon(icon, theme)
      // An icon out of range (45 or -1) or an unknown appearance is rejected with an error code
      // and leaves the stored index unchanged.
      assertTrue(promise.settled && promise.code != null)
    }
    assertEquals(44 * 3 + 2, pending())
  }

  @Test
  fun theChosenAliasBecomesTheLauncherEntryOnceTheAppStaysInTheBackground() {
    setIcon(2, "dark")
    controller.pause().stop()
    // At 749 ms after stop the original alias is still the only one enabled; at 750 ms icon 2 with
    // dark (2 × 3 + 2 = 8) replaces it.
    later(749)
    assertEquals(listOf(0), enabledAliases())
    later(1)
    assertEquals(listOf(8), enabledAliases())
    assertEquals(-1, pending())
    assertTrue(activity.packageManager.getActivityInfo(ComponentName(activity, "com.ixvalix.nechat.NechatIcon8"), 0).icon != 0)
  }

  @Test
  fun nothingChangesWhileAnActivityIsStartedOrWhenTheAppCameBackInTime() {
    setIcon(1, "light")
    // Pausing without stopping leaves an activity started, so 750 ms pass with no swap.
    controller.pause()
    later(750)
    controller.resume()
    controller.pause().stop()
    later(300)
    // Starting again 300 ms after stop cancels the pending swap, so later time changes nothing and
    // the pending index 1 × 3 + 1 = 4 stays.
    controller.start().resume()
    later(750)
    assertEquals(listOf(0), enabledAliases())
    assertEquals(4, pending())
  }

  @Test
  fun beforeAndroid13EachAliasIsSwitchedInTurn() {
    // SDK_INT is set to S, an SDK level below Android 13, before the icon is chosen.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
    setIcon(0, "light")
    controller.pause().stop()
    later(750)
    // Icon 0 with light gives alias 1, and once the swap is done nothing is left pending.
    assertEquals(listOf(1), enabledAliases())
    assertEquals(-1, pending())
  }
}
