package ru.dalsanor.android.vpn

/**
 * Protects a socket file descriptor from being routed through the tunnel.
 */
fun interface ProtectedSocketFactory {
    /**
     * Returns false when the descriptor could not be protected.
     */
    fun protect(socketFd: Int): Boolean
}
