/*
 * Stored session state whose device token, device expiry and device id are nullable, unlike the
 * user session fields.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class PersistedUserSession(
    val sessionToken: String,
    val sessionExpiresUtc: Instant,
    val deviceSessionToken: String?,
    val deviceSessionExpiresUtc: Instant?,
    val email: String,
    val userId: String,
    val registeredDeviceId: String?
)
