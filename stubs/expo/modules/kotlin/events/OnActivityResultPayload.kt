// Stand-in for expo-modules-core's OnActivityResultPayload (an npm package that no Maven registry
// serves): an activity result as OnActivityResult hands it to a module.
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
