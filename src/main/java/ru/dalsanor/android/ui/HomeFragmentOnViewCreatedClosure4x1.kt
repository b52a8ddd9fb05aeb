package ru.dalsanor.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dalsanor.android.vpn.DalsaNorService

// Starts the VPN state and last-error collectors for the home screen.
internal class HomeFragmentOnViewCreatedClosure4x1(
    private val homeFragment: HomeFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            DalsaNorService.state.collect(HomeFragmentOnViewCreatedClosure4x1x1x1(homeFragment))
        }
        scope.launch {
            DalsaNorService.lastError.collect { err ->
                if (!err.isNullOrBlank()) {
                    homeFragment.binding.errorText.text = homeFragment.customerFacingError(err)
                }
            }
        }
    }
}
