/*
 * Returns a Glide request manager tied to the application context, not to a view.
 */
package expo.modules.nechatlist

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

fun nativeImageRequests(context: Context): RequestManager = Glide.with(context.applicationContext)
