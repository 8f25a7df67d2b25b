// Stand-in for expo-splash-screen's SplashScreenManager (an npm package that no Maven registry
// serves). The real one has to be registered before the activity's onCreate; this one keeps the
// activity that registered and the lifecycle state it was in at that moment.
package expo.modules.splashscreen

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

object SplashScreenManager {
  var activity: Activity? = null
    private set
  var registeredIn: Lifecycle.State? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
    registeredIn = (activity as? LifecycleOwner)?.lifecycle?.currentState
  }
}
