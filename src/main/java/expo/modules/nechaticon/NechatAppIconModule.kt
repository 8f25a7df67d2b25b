package expo.modules.nechaticon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NechatAppIconModule : Module() {
  /**
   * Volatile because lifecycle callbacks write this and the delayed main-looper task reads it.
   */
  @Volatile private var foreground = true

  override fun definition() = ModuleDefinition {
    Name("NechatAppIcon")

    // Tells the delayed task whether the app returned to the foreground
    // before the pending icon is applied.
    OnActivityEntersForeground { foreground = true }
    OnActivityEntersBackground {
      foreground = false
      // Apply the pending icon after a short delay, unless the app has
      // returned to the foreground in the meantime.
      val context = appContext.reactContext?.applicationContext
      Handler(Looper.getMainLooper()).postDelayed({
        if (!foreground && context != null) {
          val current = appContext.currentActivity as? LifecycleOwner
          // Checks the actual activity state as well, so a late foreground flag cannot let the
          // icon switch under a visible activity.
          if (current?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) {
            val preferences = context.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE,
            )
            val selected = preferences.getInt(PENDING, -1)
            // The -1 default means nothing is pending; 0..134 covers 45 icons times 3 appearances.
            if (selected in 0..(ICON_COUNT * THEME_COUNT - 1)) {
              runCatching {
                applyIcon(context, selected)
                // Keep the request until applying it succeeds.
                preferences.edit().remove(PENDING).apply()
              }
            }
          }
        }
      }, 750)
    }

    AsyncFunction("setIcon") { iconId: Int, theme: String ->
      if (iconId !in 0..(ICON_COUNT - 1)) {
        throw IllegalArgumentException("Unsupported icon")
      }
      val themeId = listOf("auto", "light", "dark").indexOf(theme)
      if (themeId < 0) throw IllegalArgumentException("Unsupported appearance")
      // Packs icon and appearance into one index, e.g. icon 2 with "dark" (2) gives 2 * 3 + 2 = 8.
      val selected = iconId * THEME_COUNT + themeId
      val context = appContext.reactContext ?: throw IllegalStateException(
          "Context unavailable",
      )
      context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
          .putInt(PENDING, selected)
          .apply()
      // Only records the request; the icon changes later, once the app has stayed in the
      // background.
      iconId
    }
  }

  private fun applyIcon(context: Context, selected: Int) {
    val packageManager = context.packageManager
    val icons = (0..(ICON_COUNT * THEME_COUNT - 1)).map {
      ComponentName(context.packageName, "${context.packageName}.NechatIcon$it")
    }
    // Fail before changing any launcher entry if the selected alias cannot be resolved.
    packageManager.getActivityInfo(icons[selected], PackageManager.MATCH_DISABLED_COMPONENTS)
    val changed = (0..(ICON_COUNT * THEME_COUNT - 1))
        .filter { isIconEnabled(packageManager, icons, it) != (it == selected) }
    if (changed.isEmpty()) return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Android 13 and later can apply all changes in a single call.
      packageManager.setComponentEnabledSettings(changed.map { index ->
        PackageManager.ComponentEnabledSetting(
            icons[index],
            if (index == selected) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
      })
      return
    }

    // Older versions: enable the selected alias first, then disable the others.
    packageManager.setComponentEnabledSetting(
        icons[selected],
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP,
    )
    // Disabling only after enabling the selected alias keeps at least one launcher entry enabled
    // between calls.
    changed.filter { it != selected }.forEach {
      packageManager.setComponentEnabledSetting(
          icons[it],
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP,
      )
    }
  }

  // DEFAULT means the manifest state applies, where only the first alias is enabled.
  private fun isIconEnabled(
      packageManager: PackageManager,
      icons: List<ComponentName>,
      index: Int,
  ): Boolean {
    return when (packageManager.getComponentEnabledSetting(icons[index])) {
      PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> index == 0
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
      else -> false
    }
  }

  private companion object {
    const val ICON_COUNT = 45
    const val THEME_COUNT = 3
    const val PREFERENCES = "nechat.launcher"
    const val PENDING = "pending"
  }
}
