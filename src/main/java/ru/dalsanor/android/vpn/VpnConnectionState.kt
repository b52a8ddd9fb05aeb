/*
 * Phases a VPN connection can be reported in, from preparing through to failed.
 */
package ru.dalsanor.android.vpn

enum class VpnConnectionState {
    Disconnected,
    Preparing,
    Connecting,
    Connected,
    Disconnecting,
    Failed,
}
