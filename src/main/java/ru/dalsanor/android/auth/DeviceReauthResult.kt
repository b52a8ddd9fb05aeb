/*
 * Holds a device re-authentication outcome: user session and device session tokens, each with its
 * own expiry.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class DeviceReauthResult(
    val sessionId: String,
    val userId: String,
    val email: String,
    val sessionToken: String,
    val expiresUtc: Instant,
    val deviceSessionToken: String,
    val deviceSessionExpiresUtc: Instant,
    val registeredDeviceId: String
)
