/*
 * Shows the app version on an about screen: onCreateView inflates the view binding, onViewCreated
 * fills in the cleaned version name and the version code, and onDestroyView drops the binding.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.dalsanor.android.BuildConfig
import ru.dalsanor.android.databinding.FragmentAboutBinding

class AboutFragment : Fragment() {

    private var _binding: FragmentAboutBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when the backing field is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.aboutVersion.text =
            "Android ${LocustUiPresentation.cleanVersionName(BuildConfig.VERSION_NAME)} (${BuildConfig.VERSION_CODE})"
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
