// Stand-in for expo-modules-core's ExpoView (an npm package that no Maven registry serves): the
// base of a module's native views. Here the views sit in a plain Android view tree, which lays
// them out itself, so shouldUseAndroidLayout changes nothing.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
}
