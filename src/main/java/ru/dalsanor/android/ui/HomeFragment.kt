/*
 * Drives the home screen's single connect/disconnect button and shows the selected country channel
 * and the routing summary. A tap while the VPN is preparing, connecting or connected sends a
 * disconnect intent. Otherwise the tap checks sign-in, channel availability and app selection,
 * asks for VpnService consent when needed, and then starts DalsaNorService in the foreground.
 * Channel lookup runs on the IO dispatcher, and state rendering is handed to HomeVpnCollectors
 * within the view lifecycle.
 */
package ru.dalsanor.android.ui

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.channels.ChannelAvailability
import ru.dalsanor.android.channels.VpnChannel
import ru.dalsanor.android.databinding.FragmentHomeBinding
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    /**
     * Internal so that HomeVpnStateCollector can update the views; reading it outside the view's
     * lifetime throws.
     */
    internal val binding get() = _binding!!

    /**
     * Registered in a property initializer because activity-result launchers must be registered
     * during fragment initialization. RESULT_OK means the user granted VPN consent, so the
     * connection starts; any other result shows the permission error.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                startVpn()
            } else {
                binding.errorText.text = getString(R.string.error_vpn_permission)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        binding.appsSummary.text = LocustUiPresentation.routingSummary(
            app.appSelectionStore.getRoutingMode(),
            app.appSelectionStore.getSelectedPackages().size,
        )
        binding.countryCard.setOnClickListener {
            findNavController().navigate(R.id.countriesFragment)
        }
        binding.connectButton.setOnClickListener { onConnectClicked(app) }
        viewLifecycleOwner.lifecycleScope.launch {
            val channel = withContext(Dispatchers.IO) { selectedChannel(app) }
            // Falls back to a dash and Disabled availability when no channel matches the selected
            // country.
            binding.channelText.text = channel?.name ?: "—"
            binding.countryFlag.setImageResource(
                CountryFlagResolver.resolveDrawableRes(requireContext(), channel?.countryId),
            )
            binding.countryStatusText.text = LocustUiPresentation.countryAvailabilityLabel(
                channel?.availability ?: ChannelAvailability.Disabled,
            )
        }
        viewLifecycleOwner.lifecycleScope.launch {
            HomeVpnCollectors(this@HomeFragment).invoke(this)
        }
    }

    /**
     * Returns null when the catalog holds no channel whose countryId equals the stored selection.
     */
    private fun selectedChannel(app: LocustAndroidApp): VpnChannel? {
        val countryId = app.channelCatalog.getSelectedCountryId()
        return app.channelCatalog.list().firstOrNull { it.countryId == countryId }
    }

    private fun onConnectClicked(app: LocustAndroidApp) {
        binding.errorText.text = ""
        // The same button disconnects: any starting or live state sends the disconnect intent and
        // returns before the checks below.
        when (DalsaNorService.state.value) {
            VpnConnectionState.Preparing,
            VpnConnectionState.Connecting,
            VpnConnectionState.Connected,
            -> {
                ContextCompat.startForegroundService(
                    requireContext(),
                    DalsaNorService.disconnectIntent(requireContext()),
                )
                return
            }
            else -> Unit
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val channel = withContext(Dispatchers.IO) { selectedChannel(app) }
            // Checks run in order and the first failure wins; for example, a signed-out user with
            // no apps selected sees only the sign-in error.
            val refusal = when {
                app.sessionStore.load() == null -> R.string.error_sign_in_required
                !LocustUiPresentation.canConnectToChannel(channel) -> R.string.error_country_unavailable
                app.appSelectionStore.getRoutingMode() == VpnRoutingMode.SelectedAppsOnly &&
                    app.appSelectionStore.getSelectedPackages().isEmpty() -> R.string.error_no_apps_selected
                else -> null
            }
            if (refusal != null) {
                binding.errorText.text = getString(refusal)
                return@launch
            }
            // prepare returns null when consent is already granted, so the service starts
            // directly. Otherwise the system consent screen opens and vpnPermission continues from
            // its result.
            val consent = VpnService.prepare(requireContext())
            if (consent != null) vpnPermission.launch(consent) else startVpn()
        }
    }

    private fun startVpn() {
        ContextCompat.startForegroundService(requireContext(), DalsaNorService.connectIntent(requireContext()))
    }

    /**
     * Replaces the text with the generic status error when
     * LocustUiPresentation.containsPrototypeLeak flags it; otherwise returns it unchanged.
     */
    fun customerFacingError(err: String): String =
        if (LocustUiPresentation.containsPrototypeLeak(err)) getString(R.string.status_error) else err

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
