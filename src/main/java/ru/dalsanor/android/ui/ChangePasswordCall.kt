/*
 * Runs a password change as a suspend function of a coroutine scope, which it ignores, by sending
 * the session token with the current and new passwords to the auth client.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.PersistedUserSession

internal class ChangePasswordCall(
    private val app: LocustAndroidApp,
    private val session: PersistedUserSession,
    private val current: String,
    private val newPassword: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.authClient.changePassword(session.sessionToken, current, newPassword)
    }
}
