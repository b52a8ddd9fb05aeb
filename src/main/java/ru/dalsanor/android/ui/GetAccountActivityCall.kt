/*
 * Fetches account activity as a suspend function of a coroutine scope, which goes unused, by
 * passing the session token to the auth client and returning its result unchanged.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.AccountActivityResult
import ru.dalsanor.android.auth.PersistedUserSession

internal class GetAccountActivityCall(
    private val app: LocustAndroidApp,
    private val session: PersistedUserSession,
) : suspend (CoroutineScope) -> AccountActivityResult {

    override suspend fun invoke(scope: CoroutineScope): AccountActivityResult =
        app.authClient.getAccountActivity(session.sessionToken)
}
