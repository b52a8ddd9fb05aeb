/*
 * A sign-in screen that offers two modes, e-mail with password or a connection code, and a toggle
 * group swaps which input panel is visible. Either login button disables both buttons and starts a
 * coroutine tied to the view lifecycle. That coroutine passes the matching auth call to
 * runLoginFlow, which runs the call off the main thread, binds the device, reads the profile,
 * saves the session and leaves the screen. All failures are written into the one shared error text
 * view.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.auth.LoginResult
import ru.dalsanor.android.auth.PersistedUserSession
import ru.dalsanor.android.databinding.FragmentLoginBinding
import ru.dalsanor.android.util.LocustLog

class LoginFragment : Fragment() {

    private var _binding: FragmentLoginBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so work that can outlive the view
     * must test _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp

        binding.loginModeGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val emailMode = checkedId == R.id.tabEmail
            binding.emailPanel.isVisible = emailMode
            binding.codePanel.isVisible = !emailMode
        }

        binding.emailLoginButton.setOnClickListener {
            // Empty or missing text becomes an empty string and is sent unchanged, with no
            // validation on this screen.
            val email = binding.emailInput.text?.toString().orEmpty()
            val password = binding.passwordInput.text?.toString().orEmpty()
            binding.loginError.text = ""
            // Both buttons are disabled so a second login cannot start while one is running.
            setBusy(true)
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    runLoginFlow(app, binding.loginError) { app.authClient.login(email, password) }
                } finally {
                    // The finally block also runs when the coroutine is cancelled, so the null
                    // check keeps setBusy from touching a cleared binding.
                    if (_binding != null) setBusy(false)
                }
            }
        }

        binding.codeLoginButton.setOnClickListener {
            val code = binding.codeInput.text?.toString().orEmpty()
            binding.loginError.text = ""
            setBusy(true)
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    runLoginFlow(app, binding.loginError) { app.authClient.loginWithConnectionCode(code) }
                } finally {
                    if (_binding != null) setBusy(false)
                }
            }
        }

        binding.registerLink.setOnClickListener {
            findNavController().navigate(R.id.registerFragment)
        }

        binding.recoveryLink.setOnClickListener {
            findNavController().navigate(R.id.recoveryFragment)
        }
    }

    private fun setBusy(busy: Boolean) {
        binding.emailLoginButton.isEnabled = !busy
        binding.codeLoginButton.isEnabled = !busy
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}

/** Shared sign-in steps after a login call: bind this device, read the profile, save the session, go back. */
internal suspend fun Fragment.runLoginFlow(
    app: LocustAndroidApp,
    errorView: TextView,
    loginCall: () -> LoginResult
) {
    try {
        // The steps run in sequence because binding and profile both need login.sessionToken; an
        // exception in any step skips the save, so no partial session is stored.
        val login = withContext(Dispatchers.IO) { loginCall() }
        val bind = withContext(Dispatchers.IO) {
            app.authClient.bindDevice(login.sessionToken, "Android")
        }
        val me = withContext(Dispatchers.IO) { app.authClient.getMe(login.sessionToken) }

        // For the email value, if me.email is blank and login.email is empty, the saved value is
        // "account".
        app.sessionStore.save(
            PersistedUserSession(
                sessionToken = login.sessionToken,
                sessionExpiresUtc = login.expiresUtc,
                deviceSessionToken = bind.deviceSessionToken,
                deviceSessionExpiresUtc = bind.deviceSessionExpiresUtc,
                // Prefer the profile e-mail, then the login e-mail, then a generic label
                email = me.email.takeIf(String::isNotBlank) ?: login.email.ifBlank { "account" },
                userId = login.userId,
                registeredDeviceId = bind.registeredDeviceId
            )
        )
        // Navigation happens only after the session has been saved.
        findNavController().popBackStack()
    } catch (e: LocustAuthException) {
        // The more specific auth exception is caught before the generic handler, so it gets its
        // own message instead of the fixed fallback text.
        LocustLog.error("AUTH_UI_FAIL", "kind=${e.kind}; backend=${e.backendError ?: "-"}")
        errorView.text = e.toUserMessageRu()
    } catch (e: Exception) {
        LocustLog.error("AUTH_UI_FAIL", e.javaClass.simpleName, e)
        errorView.text = "Ошибка ответа сервера LOCUST."
    }
}
