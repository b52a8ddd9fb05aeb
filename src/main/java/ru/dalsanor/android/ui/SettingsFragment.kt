/*
 * Settings screen that shows the app version, the VPN routing mode, how many apps are selected,
 * the signed-in account and update controls. onViewCreated reads the application's stores and
 * session once to fill the views, builds an update coordinator, and wires the buttons and the
 * routing radio group. A routing change is saved right away, and a reconnect is offered if the VPN
 * is active. Update checks and downloads run the coordinator on the IO dispatcher, then write the
 * results back into the binding on the main thread.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.BuildConfig
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.databinding.FragmentSettingsBinding
import ru.dalsanor.android.updates.AndroidUpdateCoordinator
import ru.dalsanor.android.updates.AndroidUpdateException
import ru.dalsanor.android.updates.AndroidUpdateUiState
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState

class SettingsFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView, and the binding getter throws outside
     * that window, so code that may finish after the view is gone uses _binding?. instead.
     */
    private var _binding: FragmentSettingsBinding? = null
    private val binding get() = _binding!!
    /**
     * Stays null until onViewCreated, so both update actions return without doing anything if
     * called earlier.
     */
    private var updater: AndroidUpdateCoordinator? = null
    /**
     * Raised while code sets the radio state itself, so the change listener does not treat that as
     * a user choice.
     */
    private var suppressingModeCallback = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        updater = AndroidUpdateCoordinator(requireContext().applicationContext, app.config)
        binding.versionText.text = LocustUiPresentation.settingsVersionLine(BuildConfig.VERSION_NAME)
        binding.updateStatusText.text = "Текущая версия ${LocustUiPresentation.cleanVersionName(BuildConfig.VERSION_NAME)}"
        suppressingModeCallback = true
        when (app.appSelectionStore.getRoutingMode()) {
            VpnRoutingMode.WholeDevice -> binding.modeWholeDevice.isChecked = true
            VpnRoutingMode.SelectedAppsOnly -> binding.modeSelectedApps.isChecked = true
        }
        suppressingModeCallback = false
        binding.routingModeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (suppressingModeCallback) {
                return@setOnCheckedChangeListener
            }
            // Any checked id other than modeWholeDevice maps to SelectedAppsOnly.
            val chosen = if (checkedId == R.id.modeWholeDevice) {
                VpnRoutingMode.WholeDevice
            } else {
                VpnRoutingMode.SelectedAppsOnly
            }
            applyRoutingMode(app, chosen)
        }
        // The count is read once when the view is created and is not refreshed while this view
        // stays alive.
        binding.appsCountText.text = getString(
            R.string.apps_selected_count,
            app.appSelectionStore.getSelectedPackages().size,
        )
        binding.openAppsButton.setOnClickListener {
            findNavController().navigate(R.id.appsFragment)
        }
        binding.openAccountButton.setOnClickListener {
            findNavController().navigate(R.id.accountFragment)
        }
        binding.aboutButton.setOnClickListener {
            findNavController().navigate(R.id.aboutFragment)
        }
        val session = app.sessionStore.load()
        // A missing session or a null email both show the signed-out text.
        binding.accountSummaryText.text = session?.email ?: getString(R.string.account_signed_out)
        binding.checkUpdatesButton.setOnClickListener { checkUpdates() }
        binding.downloadUpdateButton.setOnClickListener { downloadAndInstall() }
    }

    /**
     * Picking the mode that is already stored does nothing, so no dialog appears; otherwise the
     * new mode is saved before the dialog, whatever the user answers.
     */
    private fun applyRoutingMode(app: LocustAndroidApp, mode: VpnRoutingMode) {
        if (app.appSelectionStore.getRoutingMode() == mode) {
            return
        }
        app.appSelectionStore.setRoutingMode(mode)
        // Only Preparing, Connecting and Connected count as active; in any other state the mode is
        // just stored.
        val state = DalsaNorService.state.value
        val connecting = state == VpnConnectionState.Connected ||
            state == VpnConnectionState.Connecting ||
            state == VpnConnectionState.Preparing
        if (connecting) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Режим VPN")
                .setMessage("Чтобы применить новый режим, нужно переподключить VPN.")
                .setPositiveButton("Переподключить") { _, _ ->
                    val context = requireContext().applicationContext
                    // Disconnects now and reconnects 800 ms later, using the application context
                    // so the service calls do not depend on the fragment; if the view is already
                    // gone, only the disconnect is sent.
                    ContextCompat.startForegroundService(
                        context,
                        DalsaNorService.disconnectIntent(context),
                    )
                    view?.postDelayed({
                        ContextCompat.startForegroundService(
                            context,
                            DalsaNorService.connectIntent(context),
                        )
                    }, 800)
                }
                .setNegativeButton("Позже", null)
                .show()
        }
    }

    private fun checkUpdates() {
        val coord = updater ?: return
        // The button stays disabled while a check runs, which prevents overlapping checks; finally
        // re-enables it through _binding in case the view was destroyed meanwhile.
        binding.checkUpdatesButton.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The returned state decides the download button: it is shown for Available or
                // ReadyToInstall and hidden for every other state.
                val state = withContext(Dispatchers.IO) { coord.checkForUpdates() }
                binding.updateStatusText.text = coord.getStatusText()
                binding.downloadUpdateButton.visibility = if (
                    state == AndroidUpdateUiState.Available || state == AndroidUpdateUiState.ReadyToInstall
                ) View.VISIBLE else View.GONE
            } finally {
                _binding?.checkUpdatesButton?.isEnabled = true
            }
        }
    }

    private fun downloadAndInstall() {
        val coord = updater ?: return
        // Disables the button and shows the progress bar until the coroutine's finally block
        // undoes both.
        binding.downloadUpdateButton.isEnabled = false
        binding.updateProgress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { coord.downloadAvailableUpdate() }
                binding.updateStatusText.text = coord.getStatusText()
                binding.updateProgress.progress = 100
                // With permission to install unknown apps, the downloaded APK is handed to the
                // installer; otherwise the settings screen opens and the user must press download
                // again after allowing it.
                if (coord.canRequestUnknownSources()) {
                    startActivity(coord.installIntentForDownloadedApk())
                } else {
                    startActivity(coord.unknownSourcesSettingsIntent())
                    binding.updateStatusText.text =
                        "Разрешите установку из этого источника, затем нажмите «Скачать» снова."
                }
            } catch (ex: AndroidUpdateException) {
                // Update errors show their own message, while any other exception shows a fixed
                // failure text.
                binding.updateStatusText.text = ex.message
            } catch (e: Exception) {
                _binding?.updateStatusText?.text = "Не удалось скачать обновление."
            } finally {
                _binding?.downloadUpdateButton?.isEnabled = true
                _binding?.updateProgress?.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        // Cleared here so the destroyed view hierarchy is not kept alive by the fragment.
        _binding = null
        super.onDestroyView()
    }
}
