/*
 * Availability states for a channel, parsed from loosely formatted text.
 */
package ru.dalsanor.android.channels

enum class ChannelAvailability {
    Enabled,
    Maintenance,
    Disabled,
    ;

    companion object {
        /**
         * Trims and lowercases first, so " Maintenance " matches; null or unknown text maps to
         * Disabled.
         */
        fun fromRaw(value: String?): ChannelAvailability = when (value?.trim()?.lowercase()) {
            "enabled" -> Enabled
            "maintenance" -> Maintenance
            else -> Disabled
        }
    }
}
