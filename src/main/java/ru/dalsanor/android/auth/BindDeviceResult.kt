/*
 * Carries a device-binding outcome; the device session token and its expiry may be null.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class BindDeviceResult(
    val registeredDeviceId: String,
    val displayName: String,
    val isDeviceBound: Boolean,
    val deviceSessionToken: String?,
    val deviceSessionExpiresUtc: Instant?,
)
