/*
 * Describes one app for listing, with an optional icon and a system-app flag.
 */
package ru.dalsanor.android.apps

import android.graphics.drawable.Drawable

data class InstalledAppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val isSystem: Boolean,
)
