/*
 * Shows the country channels from app.channelCatalog in a list and lets the user pick one. Each
 * load runs the blocking catalog call on the IO dispatcher, then builds a new adapter on the main
 * thread. The first view creation only makes sure the remote catalog is loaded, and every onResume
 * forces a refresh. Tapping a selectable row saves its country id and rebuilds the list, while
 * tapping a row that is not selectable opens a maintenance dialog. The view binding exists only
 * between onCreateView and onDestroyView.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.channels.VpnChannel
import ru.dalsanor.android.databinding.FragmentCountriesBinding
import ru.dalsanor.android.databinding.ItemCountryBinding

class CountriesFragment : Fragment() {
    private var _binding: FragmentCountriesBinding? = null
    /**
     * Throws if used after onDestroyView has cleared _binding, so it is safe only while the view
     * exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCountriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.countriesList.layoutManager = LinearLayoutManager(requireContext())
        reloadCatalogAndBind()
    }

    override fun onResume() {
        super.onResume()
        reloadCatalogAndBind(forceRefresh = true)
    }

    private fun reloadCatalogAndBind(forceRefresh: Boolean = false) {
        val app = requireActivity().application as LocustAndroidApp
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                if (forceRefresh) {
                    app.channelCatalog.refreshBlocking()
                } else {
                    app.channelCatalog.ensureRemoteLoadedBlocking()
                }
            }
            // The view may be destroyed or the fragment detached while the blocking call runs, and
            // touching binding then would throw.
            if (!isAdded || _binding == null) return@launch
            bindList(app)
        }
    }

    private fun bindList(app: LocustAndroidApp) {
        val selected = app.channelCatalog.getSelectedCountryId()
        binding.countriesList.adapter =
            CountriesAdapter(app.channelCatalog.list(), selected) { channel ->
                if (!channel.isSelectable) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(channel.name)
                        .setMessage(R.string.country_maintenance)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show()
                    return@CountriesAdapter
                }
                app.channelCatalog.setSelectedCountryId(channel.countryId)
                // The adapter keeps the selected id as a fixed value, so the whole adapter is
                // rebuilt to move the check mark.
                bindList(app)
            }
    }

    override fun onDestroyView() {
        // Dropping the binding here keeps the destroyed view hierarchy from being held until the
        // fragment itself goes away.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Holds a fixed list and selected id, so any change to either needs a new adapter instance.
     */
    private class CountriesAdapter(
        private val items: List<VpnChannel>,
        private val selectedCountryId: String,
        private val onClick: (VpnChannel) -> Unit
    ) : RecyclerView.Adapter<CountriesAdapter.VH>() {

        class VH(val binding: ItemCountryBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemCountryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.binding.countryName.text = item.name
            holder.binding.countryStatus.text =
                LocustUiPresentation.countryAvailabilityLabel(item.availability)
            // A selected country that is not selectable shows no check mark, because both
            // conditions are needed.
            val selected = item.countryId == selectedCountryId
            holder.binding.countrySelectedMark.visibility =
                if (selected && item.isSelectable) View.VISIBLE else View.GONE
            // Rows that are not selectable are dimmed but still clickable, so the fragment's
            // handler can show the maintenance dialog.
            holder.binding.root.alpha = if (item.isSelectable) 1f else 0.55f

            val flag = holder.binding.countryFlag
            val ctx = holder.binding.root.context
            flag.setImageResource(CountryFlagResolver.resolveDrawableRes(ctx, item.countryId))
            flag.visibility = View.VISIBLE

            holder.binding.root.setOnClickListener { onClick(item) }
        }
    }
}
