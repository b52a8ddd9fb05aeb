/*
 * Builds the list of apps a user can pick from PackageManager data and returns it sorted by label,
 * ignoring case. The system flag comes from ApplicationInfo.FLAG_SYSTEM.
 */
package ru.dalsanor.android.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** Приложения, у которых есть launch intent, кроме самого клиента и его debug-сборки. */
class PackageAppEnumerator(private val context: Context) {

    fun listUserSelectableApps(): List<InstalledAppInfo> {
        val pm = context.packageManager
        val self = context.packageName
        // getInstalledApplications with int flags is deprecated on newer API levels, and the
        // warning is suppressed here.
        @Suppress("DEPRECATION")
        val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        return apps.asSequence()
            .filter { info ->
                info.packageName != self &&
                    info.packageName != "ru.dalsanor.android.debug" &&
                    pm.getLaunchIntentForPackage(info.packageName) != null
            }
            .map { info ->
                val system = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                // The label falls back to the package name when loadLabel gives null, and the icon
                // becomes null if loading it throws.
                InstalledAppInfo(
                    packageName = info.packageName,
                    label = info.loadLabel(pm)?.toString() ?: info.packageName,
                    icon = runCatching { info.loadIcon(pm) }.getOrNull(),
                    isSystem = system,
                )
            }
            .sortedWith(compareBy { it.label.lowercase() })
            .toList()
    }
}
