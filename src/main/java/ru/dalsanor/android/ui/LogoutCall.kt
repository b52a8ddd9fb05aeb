/*
 * Sends a logout for the session token as a suspend function of a coroutine scope.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.PersistedUserSession

internal class LogoutCall(
    private val app: LocustAndroidApp,
    private val session: PersistedUserSession,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Logout failures are ignored.
        scope.runCatching {
            // The Result from runCatching is discarded, so invoke returns normally either way.
            app.authClient.logout(session.sessionToken)
        }
    }
}
