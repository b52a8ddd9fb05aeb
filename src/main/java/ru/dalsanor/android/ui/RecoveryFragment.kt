/*
 * Runs password recovery in two steps: first a code is sent to the e-mail after a captcha, then
 * the code is confirmed together with a new password. The captcha and code sending reuse
 * loadCaptcha and sendCodeWithCaptcha. On confirmation the blocking request runs on the IO
 * dispatcher, a toast reports the change, and the screen pops off the back stack.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.databinding.FragmentRecoveryBinding

class RecoveryFragment : Fragment() {

    private var _binding: FragmentRecoveryBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentRecoveryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        loadCaptcha(app, binding.recoveryCaptchaQuestion, binding.recoveryError)

        binding.recoverySendCode.setOnClickListener {
            // Field values are read at click time on the main thread, before the background call,
            // so later edits do not affect the request.
            val email = binding.recoveryEmail.text?.toString().orEmpty()
            val answer = binding.recoveryCaptchaAnswer.text?.toString().orEmpty()
            sendCodeWithCaptcha(app, binding.recoveryCaptchaQuestion, binding.recoveryError) { captchaId ->
                app.authClient.sendRecoveryCode(email, captchaId, answer)
            }
        }

        binding.recoveryConfirm.setOnClickListener {
            val email = binding.recoveryEmail.text?.toString().orEmpty()
            val code = binding.recoveryVerificationCode.text?.toString().orEmpty()
            val newPassword = binding.recoveryNewPassword.text?.toString().orEmpty()
            // Clears any earlier error so that only the outcome of this attempt is shown.
            binding.recoveryError.text = ""
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { app.authClient.confirmRecovery(email, code, newPassword) }
                    Toast.makeText(requireContext(), "Пароль изменён", Toast.LENGTH_SHORT).show()
                    findNavController().popBackStack()
                } catch (e: LocustAuthException) {
                    binding.recoveryError.text = e.toUserMessageRu()
                }
            }
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
