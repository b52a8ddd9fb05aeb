/*
 * Asks the auth client to revoke the device with the given id under the session token; the scope
 * goes unused and errors are not caught.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.PersistedUserSession

internal class RevokeDeviceCall(
    private val app: LocustAndroidApp,
    private val session: PersistedUserSession,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.authClient.revokeDevice(session.sessionToken, id)
    }
}
