/*
 * Describes one VPN channel; a channel is selectable only when its availability is Enabled.
 */
package ru.dalsanor.android.channels

data class VpnChannel(
    val id: String,
    val name: String,
    val country: String,
    val countryId: String,
    val availability: ChannelAvailability,
    val sortOrder: Int
) {
    val isSelectable: Boolean
        get() = availability == ChannelAvailability.Enabled
}
