/*
 * Watches networks that offer internet access through a ConnectivityManager callback, logging when
 * one becomes available, is lost or changes transport, and passing each loss to the supplied
 * lambda. start registers the single callback and stop unregisters it. The registered flag is
 * shared between them, so repeated calls do nothing, and both return early when the connectivity
 * service is absent.
 */
package ru.dalsanor.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import ru.dalsanor.android.util.LocustLog

/**
 * Logs coarse network transitions while a tunnel is active and reports a lost
 * network through [onLostWhileConnected].
 */
internal class NetworkChangeMonitor(
    context: Context,
    private val onLostWhileConnected: () -> Unit,
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Set only after registration returns without throwing, so a failed start leaves it false and
     * a later start tries again.
     */
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            LocustLog.stage("NETWORK_AVAILABLE")
        }

        override fun onLost(network: Network) {
            LocustLog.warn("NETWORK_LOST")
            // Runs for every lost network that matches the request; nothing here checks tunnel
            // state first.
            onLostWhileConnected()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports
            // is logged as wifi.
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            LocustLog.stage("NETWORK_CAPS", transport)
        }
    }

    fun start() {
        if (registered || connectivity == null) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            connectivity.registerNetworkCallback(request, callback)
            registered = true
        }
    }

    fun stop() {
        if (!registered || connectivity == null) return
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        // Cleared even when unregistering threw, so the next start registers afresh.
        registered = false
    }
}
