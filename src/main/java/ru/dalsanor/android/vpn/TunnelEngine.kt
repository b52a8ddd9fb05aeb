package ru.dalsanor.android.vpn

/**
 * Contract for the tunnel runtime.
 */
interface TunnelEngine {
    val isImplemented: Boolean

    /**
     * tunFd is the TUN descriptor; the factory keeps the engine's own sockets off it.
     */
    suspend fun start(tunFd: Int, protectedSocketFactory: ProtectedSocketFactory)

    suspend fun stop()
}
