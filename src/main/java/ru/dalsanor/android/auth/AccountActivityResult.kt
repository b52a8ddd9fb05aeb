/*
 * Holds the account activity snapshot that LocustAuthApiClient.getAccountActivity parses: traffic
 * byte counters, the registered devices with their current, active and last-seen data, and the
 * login history.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class AccountActivityResult(
    val downloadedBytes: Long,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val devices: List<Device>,
    val loginHistory: List<LoginEntry>,
) {
    data class Device(
        val registeredDeviceId: String,
        val displayName: String,
        val isCurrent: Boolean,
        val isActive: Boolean,
        val lastSeenUtc: Instant,
    )

    data class LoginEntry(
        val loginUtc: Instant,
        val deviceName: String,
        val authMethod: String,
    )
}
