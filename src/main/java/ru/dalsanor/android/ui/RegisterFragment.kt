/*
 * Runs sign-up. It shows a captcha and the e-mail domains the server accepts, sends a verification
 * code, and then confirms registration through runLoginFlow. The file also holds the captcha
 * helpers that recovery shares. loadCaptcha keeps the current captcha id in the question view's
 * tag. sendCodeWithCaptcha reads that id back and loads a new captcha after a success or an auth
 * error, because each captcha answers once.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.auth.SendCodeResult
import ru.dalsanor.android.databinding.FragmentRegisterBinding

class RegisterFragment : Fragment() {

    private var _binding: FragmentRegisterBinding? = null
    private val binding get() = _binding!!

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
        loadCaptcha(app, binding.captchaQuestion, binding.registerError)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // On failure the domain hint stays unset and the error view shows the reason
                // instead.
                val domains = withContext(Dispatchers.IO) { app.authClient.getRegisterDomains() }
                binding.registerDomains.text = "Регистрация доступна для почты: ${domains.joinToString(", ")}"
            } catch (e: LocustAuthException) {
                binding.registerError.text = e.toUserMessageRu()
            }
        }

        binding.sendCodeButton.setOnClickListener {
            val email = binding.registerEmail.text?.toString().orEmpty()
            val answer = binding.captchaAnswer.text?.toString().orEmpty()
            sendCodeWithCaptcha(app, binding.captchaQuestion, binding.registerError) { captchaId ->
                app.authClient.sendRegisterCode(email, captchaId, answer)
            }
        }

        binding.registerConfirm.setOnClickListener {
            // Fields are read before launch, so edits made while the request runs do not change
            // what is sent.
            val email = binding.registerEmail.text?.toString().orEmpty()
            val password = binding.registerPassword.text?.toString().orEmpty()
            val code = binding.verificationCode.text?.toString().orEmpty()
            binding.registerError.text = ""
            viewLifecycleOwner.lifecycleScope.launch {
                runLoginFlow(app, binding.registerError) { app.authClient.confirmRegister(email, password, code) }
            }
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}

/** Shows a fresh one-use captcha question in [question]; its id stays in the view's tag. */
internal fun Fragment.loadCaptcha(app: LocustAndroidApp, question: TextView, error: TextView) {
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            val (id, text) = withContext(Dispatchers.IO) { app.authClient.getCaptcha() }
            // The id lives in the view tag, so the helper works for any screen that passes its
            // question view; each load overwrites the previous id.
            question.tag = id
            question.text = text
        } catch (e: LocustAuthException) {
            error.text = e.toUserMessageRu()
        }
    }
}

/** Sends the e-mail code with the captcha's answer; a captcha answers once, so a fresh question follows. */
internal fun Fragment.sendCodeWithCaptcha(
    app: LocustAndroidApp,
    question: TextView,
    error: TextView,
    send: (captchaId: String) -> SendCodeResult,
) {
    error.text = ""
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            // Uses the id of the captcha now shown; when none has loaded yet, the tag is unset and
            // an empty id is sent.
            val sent = withContext(Dispatchers.IO) { send(question.tag as? String ?: "") }
            Toast.makeText(requireContext(), "Код отправлен на ${sent.email}", Toast.LENGTH_SHORT).show()
        } catch (e: LocustAuthException) {
            error.text = e.toUserMessageRu()
        }
        // Runs after a success and after an auth error alike, since the captcha just used cannot
        // answer again.
        loadCaptcha(app, question, error)
    }
}
