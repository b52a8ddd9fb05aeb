/*
 * Gets a connection code string from the auth client for the session token, as a suspend function
 * whose scope argument is unused.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.PersistedUserSession

internal class GetConnectionCodeCall(
    private val app: LocustAndroidApp,
    private val session: PersistedUserSession,
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String =
        app.authClient.getConnectionCode(session.sessionToken)
}
