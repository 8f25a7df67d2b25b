/*
 * Checks MainActivity's start-up wiring and how back behaves on either side of Android 11. Some
 * tests overwrite Build.VERSION.SDK_INT through reflection, and the value saved when the test
 * instance is built is written back after every test.
 */
package com.ixvalix.nechat

import android.os.Build
import androidx.lifecycle.Lifecycle
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * The value is captured before any test changes it, so restoreSdk puts back the runner's own SDK
   * level.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /**
   * Every test gets a fresh activity that setup() has already taken through create, start and
   * resume.
   */
  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun startsWithTheSplashAndTheMainComponent() {
    val activity = start()
    // The splash manager holds this activity, and its registration was recorded while the
    // lifecycle was still INITIALIZED, which means before create completed.
    assertSame(activity, SplashScreenManager.activity)
    assertEquals(Lifecycle.State.INITIALIZED, SplashScreenManager.registeredIn)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.isNewArchitectureEnabled)
    assertEquals("main", wrapper.mainComponentName)
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled)
  }

  @Test
  fun backMovesTheTaskToTheBackUpToAndroid11() {
    // SDK_INT is set to R before the activity is built, so the back handling sees Android 11.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = start()
    activity.onBackPressed()
    // On Android 11 back moves the task behind other tasks instead of finishing the activity.
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)

    // Not the task root: moving fails, and back falls through to the default.
    val other = start()
    shadowOf(other).setIsTaskRoot(false)
    other.onBackPressed()
    assertTrue(other.isFinishing)
  }

  @Test
  fun backTakesTheDefaultAfterAndroid11() {
    // This test runs at the runner's SDK level, which is left untouched here, and back finishes
    // the activity.
    val activity = start()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
