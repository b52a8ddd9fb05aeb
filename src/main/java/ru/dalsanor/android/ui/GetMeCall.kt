/*
 * Calls the auth client's getMe with the session token and returns its result; the scope argument
 * is unused and errors reach the caller.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.AuthMeResult
import ru.dalsanor.android.auth.PersistedUserSession

internal class GetMeCall(
    private val app: LocustAndroidApp,
    private val session: PersistedUserSession,
) : suspend (CoroutineScope) -> AuthMeResult {

    override suspend fun invoke(scope: CoroutineScope): AuthMeResult =
        app.authClient.getMe(session.sessionToken)
}
