/*
 * Holds the gateway address, credentials and expiry of one VPN session.
 */
package ru.dalsanor.android.session

import java.time.Instant

data class VpnSessionMaterial(
    val backendSessionId: String,
    val countryId: String,
    val expiresAtUtc: Instant,
    val gatewaySessionId: String,
    val gatewayToken: String,
    val gatewayHost: String,
    val gatewayPort: Int,
    val tlsServerName: String,
    val transportSecurity: String
) {
    /**
     * A session counts as expired at exactly expiresAtUtc, not only after it.
     */
    fun isExpired(now: Instant = Instant.now()): Boolean = !now.isBefore(expiresAtUtc)
}
