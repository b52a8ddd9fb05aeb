/*
 * Turns VPN connection state, routing mode, channel availability and account data into display
 * strings and flags for the UI. The object holds no state, and each function depends only on its
 * arguments, except that subscriptionLabel also reads the system default time zone. When the
 * account is null, most label functions return "—", while the device-count functions return an
 * empty string.
 */
package ru.dalsanor.android.ui

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.auth.AuthMeResult
import ru.dalsanor.android.channels.ChannelAvailability
import ru.dalsanor.android.channels.VpnChannel
import ru.dalsanor.android.vpn.VpnConnectionState

object LocustUiPresentation {

    fun statusLabel(state: VpnConnectionState): String =
        when (state) {
            VpnConnectionState.Disconnected -> "Отключено"
            // Preparing and Connecting both map to the same in-progress label.
            VpnConnectionState.Preparing, VpnConnectionState.Connecting -> "Подключение…"
            VpnConnectionState.Connected -> "Подключено"
            VpnConnectionState.Disconnecting -> "Отключение…"
            VpnConnectionState.Failed -> "Ошибка"
        }

    fun connectButtonLabel(state: VpnConnectionState): String =
        when (state) {
            // While preparing, connecting or connected, the button offers to disconnect;
            // Disconnected and Failed fall through to else and offer to connect.
            VpnConnectionState.Preparing,
            VpnConnectionState.Connecting,
            VpnConnectionState.Connected,
            -> "Отключить"

            VpnConnectionState.Disconnecting -> "Отключение…"
            else -> "Подключить"
        }

    /**
     * Only Disconnecting disables the action, so a new attempt can be started from Failed.
     */
    fun isConnectActionEnabled(state: VpnConnectionState): Boolean =
        state != VpnConnectionState.Disconnecting

    fun routingSummary(
        mode: VpnRoutingMode,
        selectedCount: Int,
    ): String =
        when (mode) {
            VpnRoutingMode.WholeDevice -> "Весь телефон через VPN"
            VpnRoutingMode.SelectedAppsOnly -> "Только выбранные приложения · $selectedCount"
        }

    fun countryAvailabilityLabel(availability: ChannelAvailability): String =
        when (availability) {
            ChannelAvailability.Enabled -> "Доступен"
            ChannelAvailability.Maintenance -> "Временно недоступен"
            ChannelAvailability.Disabled -> "Недоступен"
        }

    /**
     * A null channel returns false before isSelectable is read.
     */
    fun canConnectToChannel(channel: VpnChannel?): Boolean =
        channel != null && channel.isSelectable

    fun subscriptionLabel(me: AuthMeResult?): String {
        if (me == null) return "—"
        val plan =
            when {
                // The order of checks matters: an Expired status wins over a premium plan, e.g.
                // status "EXPIRED" with planCode "premium_year" yields "Истёк". Both premium
                // checks are case-insensitive substring matches.
                me.subscriptionStatus.equals("Expired", ignoreCase = true) -> "Истёк"
                me.planCode.contains("premium", ignoreCase = true) ||
                    me.entitlementKind.contains("Premium", ignoreCase = true) -> "Premium"
                else -> "Free"
            }
        val expiry =
            if (me.expiresUtc == Instant.EPOCH) {
                ""
            } else {
                // Formats in the device's default zone, so near midnight the shown day can differ
                // from the UTC date; with no locale passed, the month name follows the default
                // locale.
                val fmt =
                    DateTimeFormatter.ofPattern("d MMMM yyyy")
                        .withZone(ZoneOffset.systemDefault())
                " · до ${fmt.format(me.expiresUtc)}"
            }
        return plan + expiry
    }

    fun planCodeLabel(me: AuthMeResult?): String {
        // Underscores become spaces, e.g. "premium_year" becomes "premium year"; a null account or
        // blank code gives "—".
        val code = me?.planCode?.replace('_', ' ')?.takeIf { it.isNotBlank() } ?: "—"
        return code
    }

    fun statusSubscriptionLabel(me: AuthMeResult?): String {
        val status = me?.subscriptionStatus?.trim().orEmpty()
        // After trimming, an empty status or "None" in any letter case maps to "—".
        return status.takeIf { it.isNotEmpty() && !it.equals("None", ignoreCase = true) } ?: "—"
    }

    fun devicesLabel(me: AuthMeResult?): String {
        if (me == null) return ""
        return "Устройства: ${me.registeredDeviceCount} / ${me.registeredDeviceLimit}"
    }

    fun activeVpnLabel(me: AuthMeResult?): String {
        if (me == null) return ""
        return "Активные VPN: ${me.activeVpnDeviceCount} / ${me.activeVpnDeviceLimit}"
    }

    fun maskConnectionCode(
        code: String?,
        revealed: Boolean,
    ): String {
        if (code.isNullOrBlank()) return "—"
        return if (revealed) {
            code
        } else {
            "•".repeat(code.length.coerceAtLeast(8))
        }
    }

    /**
     * Keeps the text before the first hyphen, e.g. "1.4.2-debug" becomes "1.4.2"; a string without
     * a hyphen is returned unchanged.
     */
    fun cleanVersionName(raw: String): String =
        raw.substringBefore("-")

    fun settingsVersionLine(versionName: String): String =
        "Версия ${cleanVersionName(versionName)}"

    // True if the text contains any internal build term that should not reach the user.
    fun containsPrototypeLeak(text: String): Boolean {
        // Lowercasing the text lets the all-lowercase markers match regardless of the text's case.
        val lower = text.lowercase()
        val markers =
            listOf(
                "phase 01",
                "phase 02",
                "phase 03",
                "phase01",
                "phase02",
                "mvp",
                "tun2socks",
                "hev-socks",
                "gateway:",
                "selected apps:",
                "(enabled)",
                "developer",
            )
        // This is a plain substring match, so "developers" also matches "developer".
        return markers.any { lower.contains(it) }
    }
}
