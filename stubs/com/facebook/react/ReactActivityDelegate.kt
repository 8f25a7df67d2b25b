// Stand-in for React Native's ReactActivityDelegate (react-android needs Android's native
// libraries, which this JVM can't load): it loads the main component into a root view that
// becomes the activity's content. Without a JavaScript runtime the root view stays empty, for the
// native views that the host mounts.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
    val activity: Activity?,
    open val mainComponentName: String?,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    activity?.setContentView(FrameLayout(activity))
  }
}
