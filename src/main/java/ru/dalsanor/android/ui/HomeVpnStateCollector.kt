/*
 * Applies each emitted VPN connection state to the home screen through HomeFragment's binding,
 * taking the label, button text and enabled flag from LocustUiPresentation. Emissions must arrive
 * only while the fragment's view exists, because binding throws once it is cleared.
 */
package ru.dalsanor.android.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.dalsanor.android.vpn.VpnConnectionState

// Shows each VPN state on the home screen: status, button and mascot.
internal class HomeVpnStateCollector(
    private val homeFragment: HomeFragment,
) : FlowCollector<VpnConnectionState> {

    override suspend fun emit(value: VpnConnectionState) {
        val binding = homeFragment.binding
        binding.statusText.text = LocustUiPresentation.statusLabel(value)
        binding.connectButton.text = LocustUiPresentation.connectButtonLabel(value)
        binding.connectButton.isEnabled = LocustUiPresentation.isConnectActionEnabled(value)
        binding.mascotView.applyState(value)
    }
}
