// Stand-in for Expo's ReactActivityDelegateWrapper (part of the expo npm package, which no Maven
// registry serves): it wraps the app's delegate and hands each call on to it.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
