/*
 * Keeps one login session in encrypted shared preferences, with key names encrypted by AES256-SIV
 * and values by AES256-GCM under a master key built in init. save writes every field in one edit,
 * load reads them back into a PersistedUserSession, and clear wipes the file. Writes use apply, so
 * they finish asynchronously after the call returns.
 */
package ru.dalsanor.android.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.time.Instant

/** Persists auth session with Jetpack Security (Keystore-backed AES256-GCM). */
class SecureSessionStore(context: Context) {
    private val prefs: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // SIV is deterministic, so the same key name always encrypts to the same stored name; that
        // is what lets getString find a value by its plain key.
        prefs = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun load(): PersistedUserSession? {
        // A session counts only if token, expiry, email and user id are all present; any one
        // missing makes load return null.
        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, null) ?: return null
        // The expiry was stored as Instant.toString text; if Instant.parse rejects it, the whole
        // session is dropped as if absent.
        val sessionExpires = prefs.getString(KEY_SESSION_EXPIRES, null)
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?: return null
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        // The device-session fields and registered device id are optional, and a device expiry
        // that fails to parse becomes null without dropping the session.
        return PersistedUserSession(
            sessionToken = sessionToken,
            sessionExpiresUtc = sessionExpires,
            deviceSessionToken = prefs.getString(KEY_DEVICE_SESSION_TOKEN, null),
            deviceSessionExpiresUtc = prefs.getString(KEY_DEVICE_SESSION_EXPIRES, null)
                ?.let { runCatching { Instant.parse(it) }.getOrNull() },
            email = email,
            userId = userId,
            registeredDeviceId = prefs.getString(KEY_REGISTERED_DEVICE_ID, null),
        )
    }

    fun save(session: PersistedUserSession) {
        // putString with a null value removes that key, so saving a session without device fields
        // erases any stale ones.
        prefs.edit()
            .putString(KEY_SESSION_TOKEN, session.sessionToken)
            .putString(KEY_SESSION_EXPIRES, session.sessionExpiresUtc.toString())
            .putString(KEY_DEVICE_SESSION_TOKEN, session.deviceSessionToken)
            .putString(KEY_DEVICE_SESSION_EXPIRES, session.deviceSessionExpiresUtc?.toString())
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_REGISTERED_DEVICE_ID, session.registeredDeviceId)
            .apply()
    }

    fun clear() {
        // Removes every key in this preferences file, not only the session keys listed below.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "locust_secure_session_v1"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_SESSION_EXPIRES = "session_expires"
        private const val KEY_DEVICE_SESSION_TOKEN = "device_session_token"
        private const val KEY_DEVICE_SESSION_EXPIRES = "device_session_expires"
        private const val KEY_EMAIL = "email"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_REGISTERED_DEVICE_ID = "registered_device_id"
    }
}
