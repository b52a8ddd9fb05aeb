package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.databinding.FragmentRegisterBinding

class RegisterFragment : Fragment() {

    private var _binding: FragmentRegisterBinding? = null
    private val binding get() = _binding!!

    private var captchaId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentRegisterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        loadCaptcha(app)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val domains = withContext(Dispatchers.IO) { app.authClient.getRegisterDomains() }
                binding.registerDomains.text = "Регистрация доступна для почты: ${domains.joinToString(", ")}"
            } catch (e: LocustAuthException) {
                binding.registerError.text = e.toUserMessageRu()
            }
        }

        binding.sendCodeButton.setOnClickListener {
            val email = binding.registerEmail.text?.toString().orEmpty()
            val answer = binding.captchaAnswer.text?.toString().orEmpty()
            binding.registerError.text = ""
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val sent = withContext(Dispatchers.IO) {
                        app.authClient.sendRegisterCode(email, captchaId.orEmpty(), answer)
                    }
                    Toast.makeText(requireContext(), "Код отправлен на ${sent.email}", Toast.LENGTH_SHORT).show()
                } catch (e: LocustAuthException) {
                    binding.registerError.text = e.toUserMessageRu()
                }
                // A captcha answers once: the next send needs a fresh question.
                loadCaptcha(app)
            }
        }

        binding.registerConfirm.setOnClickListener {
            val email = binding.registerEmail.text?.toString().orEmpty()
            val password = binding.registerPassword.text?.toString().orEmpty()
            val code = binding.verificationCode.text?.toString().orEmpty()
            binding.registerError.text = ""
            viewLifecycleOwner.lifecycleScope.launch {
                runLoginFlow(app, binding.registerError) { app.authClient.confirmRegister(email, password, code) }
            }
        }
    }

    private fun loadCaptcha(app: LocustAndroidApp) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val (id, question) = withContext(Dispatchers.IO) { app.authClient.getCaptcha() }
                captchaId = id
                binding.captchaQuestion.text = question
            } catch (e: LocustAuthException) {
                binding.registerError.text = e.toUserMessageRu()
            }
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
