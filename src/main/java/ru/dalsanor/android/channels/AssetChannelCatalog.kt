/*
 * Reads the channel list from servers.json in app assets once, at construction, and keeps it
 * sorted by sortOrder. selectedCountryId stores the user's choice in plain private preferences.
 * Reading it checks the saved id against the loaded channels and falls back to the first
 * selectable one. Construction reads and parses the asset on the calling thread, so a missing file
 * or malformed JSON throws from init.
 */
package ru.dalsanor.android.channels

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Loads catalog from assets/servers.json. */
class AssetChannelCatalog(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val channels: List<VpnChannel>

    init {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val type = Types.newParameterizedType(List::class.java, ChannelDto::class.java)
        val adapter = moshi.adapter<List<ChannelDto>>(type)
        val json = context.assets.open("servers.json").bufferedReader().use { it.readText() }
        // A JSON document that is just null yields an empty list instead of failing.
        val dtos = adapter.fromJson(json).orEmpty()
        // Missing strings become "" and a missing sortOrder becomes 0; sortedBy is stable, so
        // channels with equal order keep their file order.
        channels = dtos.map { dto ->
            VpnChannel(
                id = dto.id.orEmpty(),
                name = dto.name.orEmpty(),
                country = dto.country.orEmpty(),
                countryId = dto.countryId.orEmpty(),
                availability = ChannelAvailability.fromRaw(dto.availability),
                sortOrder = dto.sortOrder ?: 0,
            )
        }.sortedBy { it.sortOrder }
    }

    fun list(): List<VpnChannel> = channels

    var selectedCountryId: String
        get() {
            val saved = prefs.getString(KEY_SELECTED, null)
            // A saved id is honoured only while some loaded channel with that countryId is still
            // selectable.
            if (saved != null && channels.any { it.countryId == saved && it.isSelectable }) {
                return saved
            }
            // With no selectable channel at all this returns an empty string.
            return channels.firstOrNull { it.isSelectable }?.countryId.orEmpty()
        }
        set(countryId) {
            // The setter stores any id unchecked; validation happens only in the getter.
            prefs.edit().putString(KEY_SELECTED, countryId).apply()
        }

    /**
     * Every field is nullable with a default, so objects missing keys in the JSON still parse.
     */
    private data class ChannelDto(
        val id: String? = null,
        val name: String? = null,
        val country: String? = null,
        val countryId: String? = null,
        val availability: String? = null,
        val sortOrder: Int? = null,
    )

    companion object {
        private const val PREFS = "locust_channels_v1"
        private const val KEY_SELECTED = "selected_country_id"
    }
}
