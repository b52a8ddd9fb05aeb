/*
 * Keeps a usable access session for the signed-in user. It checks the stored session with the
 * server and, when that fails, trades the trusted device session for new tokens that replace the
 * stored ones. Reauthentication runs only from ensureAccessSession.
 */
package ru.dalsanor.android.auth

import java.time.Instant

import ru.dalsanor.android.device.AndroidKeystoreDeviceIdentity
import ru.dalsanor.android.util.LocustLog

/** Short-lived session management after initial sign-in. */
class AuthSessionCoordinator(
    private val authClient: LocustAuthApiClient,
    private val sessionStore: SecureSessionStore,
    private val deviceIdentity: AndroidKeystoreDeviceIdentity,
) {
    fun ensureAccessSession(): PersistedUserSession {
        LocustLog.stage("AUTH_READY", "checking")
        val current = sessionStore.load()
            ?: throw LocustAuthException(LocustAuthException.Kind.Unauthorized, "Not signed in")
        // The 60-second margin treats a session that expires within the next minute as already
        // expired, so one expiring in 30 s goes straight to reauthentication.
        val now = Instant.now().plusSeconds(60)
        if (current.sessionExpiresUtc.isAfter(now) && current.sessionToken.isNotBlank()) {
            try {
                // The result is discarded; the call only checks that the server still accepts the
                // token.
                authClient.getMe(current.sessionToken)
            } catch (ex: LocustAuthException) {
                // Only Unauthorized triggers reauthentication; other auth errors fall through and
                // the stored session is returned unchanged.
                if (ex.kind == LocustAuthException.Kind.Unauthorized) {
                    return reauthOrThrow(current)
                }
            }
            return current
        }
        return reauthOrThrow(current)
    }

    private fun reauthOrThrow(current: PersistedUserSession): PersistedUserSession {
        val deviceToken = current.deviceSessionToken
            ?: throw LocustAuthException(
                LocustAuthException.Kind.DeviceSessionInvalid,
                "Trusted device session missing — sign in again",
            )
        // Make sure the device identity exists before reauthenticating.
        deviceIdentity.getOrCreatePublicIdentity()
        val result = authClient.reauthDeviceSession(deviceToken)
        // The session is rebuilt entirely from the reauth response; only a blank email falls back
        // to the stored one.
        val updated = PersistedUserSession(
            sessionToken = result.sessionToken,
            sessionExpiresUtc = result.expiresUtc,
            deviceSessionToken = result.deviceSessionToken,
            deviceSessionExpiresUtc = result.deviceSessionExpiresUtc,
            email = result.email.ifBlank { current.email },
            userId = result.userId,
            registeredDeviceId = result.registeredDeviceId,
        )
        // Saving before returning lets later calls load the new tokens.
        sessionStore.save(updated)
        LocustLog.stage("AUTH_READY", "reauth_ok")
        return updated
    }
}
