/*
 * Result of a send-code request: the email, code lifetime and resend wait, in seconds.
 */
package ru.dalsanor.android.auth

data class SendCodeResult(
    val email: String,
    val expiresInSeconds: Int,
    val resendCooldownSeconds: Int,
)
