/*
 * Lets the user pick which installed apps the VPN routes, with a search filter, a show-system
 * toggle and a clear button. Selections live in app.appSelectionStore. Every change rebuilds the
 * list from the cached installed apps, so the checkboxes and the selected count reflect the store.
 * The app list loads once on the IO dispatcher and stays empty until then. Changing the selection
 * while the VPN is preparing, connecting or connected reveals a reconnect hint.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.InstalledAppInfo
import ru.dalsanor.android.databinding.FragmentAppsBinding
import ru.dalsanor.android.databinding.ItemAppBinding
import ru.dalsanor.android.util.LocustLog
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState

class AppsFragment : Fragment() {
    private var _binding: FragmentAppsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Cached enumeration result, empty until the background load in onViewCreated finishes.
     */
    private var installed: List<InstalledAppInfo> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAppsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        binding.appsList.layoutManager = LinearLayoutManager(requireContext())
        binding.appsSearch.doAfterTextChanged { bindList(app) }
        binding.appsShowSystem.setOnCheckedChangeListener { _, _ -> bindList(app) }
        binding.appsClear.setOnClickListener {
            app.appSelectionStore.setSelectedPackages(emptySet())
            onSelectionChanged(app)
        }
        // The first bind runs before the apps load, so the controls and count show at once over an
        // empty list.
        bindList(app)
        viewLifecycleOwner.lifecycleScope.launch {
            installed = withContext(Dispatchers.IO) { app.appEnumerator.listUserSelectableApps() }
            // The view may be destroyed while enumeration runs; binding would then throw, so the
            // coroutine stops after storing the result.
            if (_binding == null) return@launch
            LocustLog.stage("APPS_LISTED", "count=${installed.size}")
            bindList(app)
        }
    }

    private fun bindList(app: LocustAndroidApp) {
        // Example: the query "map" keeps an app labelled "Maps" or one whose package contains
        // "map", ignoring case. A blank query keeps every app because contains("") is true.
        val query = binding.appsSearch.text?.toString()?.trim().orEmpty()
        val showSystem = binding.appsShowSystem.isChecked
        val selected = app.appSelectionStore.getSelectedPackages()
        val visible = installed.filter {
            (showSystem || !it.isSystem) &&
                (it.label.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true))
        }
        // A new adapter is built on each call and captures the selection read above, so the
        // checkbox states match the store at this moment.
        binding.appsList.adapter = AppsAdapter(visible, selected) { info ->
            app.appSelectionStore.toggle(info.packageName)
            onSelectionChanged(app)
        }
        binding.appsSelectedCount.text = getString(R.string.apps_selected_count, selected.size)
    }

    private fun onSelectionChanged(app: LocustAndroidApp) {
        val state = DalsaNorService.state.value
        // Only the preparing, connecting and connected states reveal the hint; other states leave
        // its visibility as it is.
        if (state == VpnConnectionState.Connected ||
            state == VpnConnectionState.Connecting ||
            state == VpnConnectionState.Preparing
        ) {
            binding.appsReconnectHint.visibility = View.VISIBLE
        }
        bindList(app)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private class AppsAdapter(
        private val items: List<InstalledAppInfo>,
        private val selectedPackages: Set<String>,
        private val onToggle: (InstalledAppInfo) -> Unit,
    ) : RecyclerView.Adapter<AppsAdapter.VH>() {

        class VH(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.binding.appIcon.setImageDrawable(item.icon)
            holder.binding.appLabel.text = item.label
            // The checked state comes from the set captured when the adapter was built; a click
            // rebuilds the whole list through onToggle rather than updating this row.
            holder.binding.appSelected.isChecked = item.packageName in selectedPackages
            holder.binding.appSelected.setOnClickListener { onToggle(item) }
        }
    }
}
