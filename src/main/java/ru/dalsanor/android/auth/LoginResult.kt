/*
 * Login outcome: a user session token with its expiry, plus the session, user and email
 * identifiers.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class LoginResult(
    val sessionId: String,
    val userId: String,
    val email: String,
    val sessionToken: String,
    val expiresUtc: Instant
)
