// Stand-ins for React Native's DefaultReactActivityDelegate and DefaultNewArchitectureEntryPoint
// (react-android needs Android's native libraries, which this JVM can't load).
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  // The app is built for the new architecture (MainActivity's delegate wrapper gets true).
  @JvmStatic val fabricEnabled: Boolean = true
}
