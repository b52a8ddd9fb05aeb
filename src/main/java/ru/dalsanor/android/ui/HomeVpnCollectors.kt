/*
 * Implemented as a suspend function of a coroutine scope that launches two separate coroutines, so
 * the service's state flow and error flow feed the home fragment independently.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dalsanor.android.vpn.DalsaNorService

// Starts the VPN state and last-error collectors for the home screen.
internal class HomeVpnCollectors(
    private val homeFragment: HomeFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            DalsaNorService.state.collect(HomeVpnStateCollector(homeFragment))
        }
        scope.launch {
            // Null or blank errors are ignored, so any older error text stays on screen rather
            // than being cleared.
            DalsaNorService.lastError.collect { err ->
                if (!err.isNullOrBlank()) {
                    homeFragment.binding.errorText.text = homeFragment.customerFacingError(err)
                }
            }
        }
    }
}
