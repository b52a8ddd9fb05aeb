// Stand-in for the device's VPN interface: Robolectric has no shadow for VpnService.Builder, whose addresses, routes,
// DNS servers and per-app rules go to the OS and whose establish() hands back the TUN device's descriptor.
package ru.dalsanor.android.standin

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Addresses, routes and DNS servers are only recorded as strings, unchecked, unlike Android, which
 * throws IllegalArgumentException for a bad address or prefix; establish() always returns a pipe's
 * read end, never the TUN descriptor or the null Android gives an unprepared app.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        @Volatile
        var lastEstablished: ShadowVpnServiceBuilder? = null
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    val config = ArrayList<String>()
    val allowed = LinkedHashSet<String>()
    val disallowed = LinkedHashSet<String>()
    private var device: Array<ParcelFileDescriptor>? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder =
        record("address ${address.hostAddress}/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder =
        record("route ${address.hostAddress}/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record("dns $address")

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder = record("dns ${address.hostAddress}")

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowed.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowed += packageName
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowed.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastEstablished = this
        return ParcelFileDescriptor.createPipe().also { device = it }[0]
    }

    private fun record(entry: String): VpnService.Builder {
        config += entry
        return builder
    }
}
