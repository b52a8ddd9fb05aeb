/*
 * Shows the signed-in user's account screen: profile and subscription labels, traffic totals,
 * registered devices, login history and a connection code that can be masked, copied or
 * regenerated. A session loaded from the app's session store is the gate for every action, and
 * each network step runs as a call object on the IO dispatcher inside the view lifecycle scope.
 * Results are cached in fields (me, accountActivity, connectionCode), and refresh() redraws the
 * whole panel from those fields. onResume triggers both a redraw from cached state and a fresh
 * load, so returning to the screen updates it without extra plumbing.
 */
package ru.dalsanor.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.AccountActivityResult
import ru.dalsanor.android.auth.AuthMeResult
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.databinding.FragmentAccountBinding
import ru.dalsanor.android.util.ByteCountFormatter

class AccountFragment : Fragment() {

    /**
     * Backing field for view binding; it is only non-null between onCreateView and onDestroyView,
     * because the fragment can outlive its view.
     */
    private var _binding: FragmentAccountBinding? = null
    /**
     * Throws if read while no view exists, so code that may run after the view is gone reads
     * _binding with safe calls instead.
     */
    private val binding get() = _binding!!

    /**
     * Cached code; it is fetched only while null, so repeated onResume calls reuse it, and logout
     * clears it so the next account fetches its own.
     */
    private var connectionCode: String? = null
    /**
     * Whether the code is shown in full or masked; it is flipped by the reveal button and forced
     * to true after regeneration.
     */
    private var codeRevealed = false
    private var me: AuthMeResult? = null
    private var accountActivity: AccountActivityResult? = null
    /**
     * Formats instants in the device's time zone with a day, abbreviated month, four-digit year
     * and 24-hour time.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Wires all buttons once per view; the handlers read fields and the session at click time, not
     * at wiring time.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.loginButton.setOnClickListener {
            findNavController().navigate(R.id.loginFragment)
        }
        binding.logoutButton.setOnClickListener {
            val app = requireActivity().application as LocustAndroidApp
            // The session is captured before clear() below, so the launched logout call still gets
            // the credentials while the UI resets at once without waiting for the network.
            app.sessionStore.load()?.let { session ->
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // The call object is invoked with the coroutine scope as receiver, the same
                    // shape withContext expects elsewhere in this class.
                    LogoutCall(app, session).invoke(this)
                }
            }
            app.sessionStore.clear()
            connectionCode = null
            me = null
            accountActivity = null
            // Redraws from the now-empty session store, which switches to the signed-out panel.
            refresh()
        }
        binding.connectionCodeReveal.setOnClickListener {
            codeRevealed = !codeRevealed
            updateCodeDisplay()
        }
        binding.connectionCodeCopy.setOnClickListener {
            // Does nothing while no code has loaded yet.
            val code = connectionCode ?: return@setOnClickListener
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("LOCUST", code))
            Toast.makeText(requireContext(), R.string.connection_code_copied, Toast.LENGTH_SHORT).show()
        }
        // Regeneration goes through a confirmation dialog, and only the positive button reaches
        // regenerateCode().
        binding.connectionCodeRegenerate.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.connection_code_regenerate)
                .setMessage("Старый код перестанет работать сразу. Уже вошедшие устройства останутся в системе.")
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok) { _, _ -> regenerateCode() }
                .show()
        }
        binding.revokeOthersButton.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Отключить остальные устройства")
                .setMessage("Сессии на других устройствах будут завершены. Текущее устройство останется.")
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok) { _, _ -> revokeOthers() }
                .show()
        }
        binding.changePasswordButton.setOnClickListener {
            showChangePasswordDialog()
        }
    }

    /**
     * Redraws from cached fields first so the panel appears at once, then starts the network load
     * that calls refresh() again when it finishes.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        loadAccountDetails()
    }

    /**
     * Rebuilds the visible state only from the stored session and cached fields, without doing any
     * I/O, so it can be called after every change.
     */
    private fun refresh() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load()
        val signedIn = session != null
        binding.signedOutPanel.isVisible = !signedIn
        binding.signedInPanel.isVisible = signedIn
        if (session != null) {
            binding.accountEmail.text = session.email
            // me may still be null before the first load completes; the presentation helpers are
            // handed that null as-is.
            binding.subscriptionPlan.text = "Тариф: ${LocustUiPresentation.planCodeLabel(me)}"
            binding.subscriptionStatus.text = "Статус: ${LocustUiPresentation.statusSubscriptionLabel(me)}"
            binding.subscriptionExpires.text = "Подписка: ${LocustUiPresentation.subscriptionLabel(me)}"
            binding.devicesText.text = LocustUiPresentation.devicesLabel(me)
            binding.activeVpnText.text = LocustUiPresentation.activeVpnLabel(me)
            // Traffic, device rows and history are drawn only once activity data exists; before
            // that the traffic line shows a dash.
            accountActivity?.let { act ->
                binding.trafficText.text =
                    "↓ ${ByteCountFormatter.formatRussian(act.downloadedBytes)}  ↑ ${ByteCountFormatter.formatRussian(act.uploadedBytes)}\n" +
                        "Всего: ${ByteCountFormatter.formatRussian(act.totalBytes)}"
                bindDevices(act)
                bindHistory(act)
            } ?: run { binding.trafficText.text = "—" }
            updateCodeDisplay()
        } else {
            binding.accountStatus.text = getString(R.string.account_signed_out)
        }
    }

    /**
     * Clears the container first so repeated refreshes do not stack duplicate rows.
     */
    private fun bindDevices(act: AccountActivityResult) {
        binding.devicesContainer.removeAllViews()
        if (act.devices.isEmpty()) {
            binding.devicesContainer.addView(secondaryText("Нет устройств"))
            return
        }
        act.devices.forEach { device ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // These padding values are raw pixels, not density-scaled.
                setPadding(0, 12, 0, 12)
            }
            row.addView(
                TextView(requireContext()).apply {
                    text = buildString {
                        append(device.displayName)
                        // Flags are appended in a fixed order, so a current inactive device reads
                        // name, then the current marker, then the inactive marker.
                        if (device.isCurrent) append(" · это устройство")
                        if (!device.isActive) append(" · неактивно")
                    }
                    setTextColor(resources.getColor(R.color.locust_text_primary, null))
                    textSize = 15f
                },
            )
            row.addView(
                TextView(requireContext()).apply {
                    text = "Активность: ${dateFmt.format(device.lastSeenUtc)}"
                    setTextColor(resources.getColor(R.color.locust_text_secondary, null))
                    textSize = 12f
                },
            )
            // Only active devices other than this one get a disconnect button; the current device
            // is left to logout instead.
            if (device.isActive && !device.isCurrent) {
                row.addView(
                    MaterialButton(requireContext(), null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        text = "Отключить"
                        setOnClickListener {
                            MaterialAlertDialogBuilder(requireContext())
                                .setTitle("Отключить устройство")
                                .setMessage("Сессия «${device.displayName}» будет завершена.")
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setPositiveButton(R.string.dialog_ok) { _, _ ->
                                    revokeDevice(device.registeredDeviceId)
                                }
                                .show()
                        }
                    },
                )
            }
            binding.devicesContainer.addView(row)
        }
    }

    /**
     * Shows only the first eight entries in the order the activity result gives them, so with
     * twenty entries, items nine to twenty are dropped.
     */
    private fun bindHistory(act: AccountActivityResult) {
        binding.activityContainer.removeAllViews()
        if (act.loginHistory.isEmpty()) {
            binding.activityContainer.addView(secondaryText("Нет записей"))
            return
        }
        act.loginHistory.take(8).forEach { item ->
            binding.activityContainer.addView(
                TextView(requireContext()).apply {
                    text = "${dateFmt.format(item.loginUtc)} · ${item.deviceName}" +
                        if (item.authMethod.isNotBlank()) " · ${item.authMethod}" else ""
                    setTextColor(resources.getColor(R.color.locust_text_secondary, null))
                    textSize = 13f
                    setPadding(0, 6, 0, 6)
                },
            )
        }
    }

    private fun secondaryText(value: String) = TextView(requireContext()).apply {
        text = value
        setTextColor(resources.getColor(R.color.locust_text_secondary, null))
    }

    /**
     * Loads in sequence profile, then the connection code if not cached, then activity; any
     * exception stops the chain, so later fields keep their old values.
     */
    private fun loadAccountDetails() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The call object serves as the suspend block for withContext, so it runs off the
                // main thread and its result comes back on the main dispatcher.
                me = withContext(Dispatchers.IO, GetMeCall(app, session))
                if (connectionCode == null) {
                    connectionCode = withContext(Dispatchers.IO, GetConnectionCodeCall(app, session))
                }
                accountActivity = withContext(Dispatchers.IO, GetAccountActivityCall(app, session))
                // Clears a previous error only after all three loads succeed.
                binding.accountError.text = ""
                refresh()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: Exception) {
                // The general fallback message covers every non-auth failure.
                _binding?.accountError?.text = "Не удалось загрузить данные аккаунта."
            }
        }
    }

    private fun regenerateCode() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                connectionCode = withContext(Dispatchers.IO, RegenerateConnectionCodeCall(app, session))
                // The fresh code is revealed right away so the user sees what replaced the old
                // one.
                codeRevealed = true
                binding.accountError.text = ""
                updateCodeDisplay()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: Exception) {
                _binding?.accountError?.text = "Не удалось сменить код."
            }
        }
    }

    private fun revokeOthers() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO, RevokeOtherDevicesCall(app, session))
                // Activity is re-fetched after revocation so the device list reflects the server's
                // new state.
                accountActivity = withContext(Dispatchers.IO, GetAccountActivityCall(app, session))
                refresh()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: Exception) {
                _binding?.accountError?.text = "Не удалось отключить устройства."
            }
        }
    }

    private fun revokeDevice(registeredDeviceId: String) {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        // Compares against the locally stored device id, separate from the isCurrent flag that
        // hides the button for this device in the list.
        if (registeredDeviceId == session.registeredDeviceId) {
            binding.accountError.text = "Нельзя отключить текущее устройство здесь. Выйдите из аккаунта."
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO, RevokeDeviceCall(app, session, registeredDeviceId))
                accountActivity = withContext(Dispatchers.IO, GetAccountActivityCall(app, session))
                refresh()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: Exception) {
                _binding?.accountError?.text = "Не удалось отключить устройство."
            }
        }
    }

    private fun showChangePasswordDialog() {
        // Converts 16 dp to pixels and truncates; at density 2.75 this gives 44 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        val current = EditText(requireContext()).apply {
            hint = "Текущий пароль"
            // The password variation hides typed characters in both fields.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val next = EditText(requireContext()).apply {
            hint = "Новый пароль"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        layout.addView(current)
        layout.addView(next)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Изменить пароль")
            .setView(layout)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton("Сохранить") { _, _ ->
                changePassword(current.text.toString(), next.text.toString())
            }
            .show()
    }

    private fun changePassword(current: String, newPassword: String) {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO, ChangePasswordCall(app, session, current, newPassword))
                // On success only a toast is shown; the session and the cached fields are left
                // unchanged.
                Toast.makeText(requireContext(), "Пароль изменён", Toast.LENGTH_SHORT).show()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: Exception) {
                _binding?.accountError?.text = "Не удалось изменить пароль."
            }
        }
    }

    /**
     * Sets the masked or full code and the matching button label together, so the label always
     * names the action that pressing it will take.
     */
    private fun updateCodeDisplay() {
        binding.connectionCodeValue.text = LocustUiPresentation.maskConnectionCode(connectionCode, codeRevealed)
        binding.connectionCodeReveal.text = getString(
            if (codeRevealed) R.string.connection_code_hide else R.string.connection_code_reveal,
        )
    }

    override fun onDestroyView() {
        // Drops the binding before the view goes; coroutines in the view lifecycle scope are
        // cancelled with the view.
        _binding = null
        super.onDestroyView()
    }
}
