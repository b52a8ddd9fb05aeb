/*
 * Opens a TLS tunnel to the gateway on a new socket per call, sends one CONNECT request for a
 * destination and waits for a single reply line. On OK, the caller receives a GatewayStream
 * holding the same buffered streams used for the request and reply, so bytes already buffered
 * after the reply stay readable. On ERR, any other reply, or any exception, both sockets are
 * closed and the error is rethrown.
 */
package ru.dalsanor.android.gateway

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import ru.dalsanor.android.util.LocustLog

/**
 * TLS stream to the gateway: one CONNECT, then raw TCP forwarding.
 */
class LocustGatewayClient(
    private val gatewayHost: String,
    private val gatewayPort: Int,
    private val tlsServerName: String,
    private val gatewaySessionId: String,
    private val gatewayToken: String,
    private val protectSocket: (Socket) -> Boolean,
    private val connectTimeoutMs: Int = 10_000,
    private val authorizeTimeoutMs: Int = 15_000,
) {
    class GatewayStream(
        private val socket: SSLSocket,
        val input: InputStream,
        val output: OutputStream,
    ) : Closeable {
        /**
         * Closing the TLS socket also closes the raw socket it wraps. Close errors are swallowed,
         * so close can be called more than once.
         */
        override fun close() {
            runCatching { socket.close() }
        }
    }

    /**
     * Authorize one CONNECT on a fresh TLS tunnel.
     */
    fun connect(destinationHost: String, destinationPort: Int): GatewayStream {
        require(destinationHost.isNotBlank())
        require(destinationPort in 1..65535)

        var raw: Socket? = Socket()
        var ssl: SSLSocket? = null
        try {
            val rawSocket = raw!!
            rawSocket.tcpNoDelay = true
            // A failed protect is only logged, and the connection attempt continues.
            if (!protectSocket(rawSocket)) {
                LocustLog.warn("GATEWAY_PROTECT_FAIL", "host=$gatewayHost")
            }
            // This read timeout bounds the wait for the gateway's reply during authorization. It
            // is set again on the TLS socket below.
            rawSocket.soTimeout = authorizeTimeoutMs
            rawSocket.connect(
                InetSocketAddress(gatewayHost, gatewayPort),
                connectTimeoutMs,
            )

            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // The TLS socket owns the raw one from here on
            ssl = (factory.createSocket(rawSocket, tlsServerName, gatewayPort, true) as SSLSocket)
                .also { raw = null }
            val tlsSocket = ssl

            tlsSocket.soTimeout = authorizeTimeoutMs
            val sslParams = tlsSocket.sslParameters
            // With HTTPS endpoint identification, the handshake checks the certificate against
            // tlsServerName rather than gatewayHost.
            sslParams.endpointIdentificationAlgorithm = "HTTPS"
            tlsSocket.sslParameters = sslParams
            tlsSocket.startHandshake()

            val out = BufferedOutputStream(tlsSocket.outputStream)
            val request =
                GatewayConnectCodec.encodeConnectRequest(
                    sessionId = gatewaySessionId,
                    token = gatewayToken,
                    host = destinationHost,
                    port = destinationPort,
                )
            out.write(request)
            out.flush()

            val input = BufferedInputStream(tlsSocket.inputStream)
            // The reply must fit in 256 bytes. A longer reply, or EOF before any byte arrives,
            // ends in gateway_connect_failed.
            val line = readLineLimited(input, maxBytes = 256)
                ?: throw IOException("gateway_connect_failed")
            val text = String(line, Charsets.UTF_8).trim()
            if (GatewayConnectCodec.isOkLine(text)) {
                // The timeout is cleared after authorization so forwarded traffic may stay idle
                // without timing out.
                tlsSocket.soTimeout = 0
                return GatewayStream(tlsSocket, input, out)
            }
            if (GatewayConnectCodec.isErrLine(text)) {
                throw IOException("gateway_rejected")
            }
            throw IOException("gateway_connect_failed")
        } catch (ex: Exception) {
            // Before wrapping, only raw is set. After wrapping, raw is null and closing ssl also
            // closes the underlying socket.
            runCatching { ssl?.close() }
            runCatching { raw?.close() }
            throw ex
        }
    }

    /** Reads one LF-terminated line without CRs; null if it exceeds [maxBytes] or EOF comes first with nothing read. */
    private fun readLineLimited(input: InputStream, maxBytes: Int): ByteArray? {
        val buffer = ArrayList<Byte>(64)
        while (buffer.size < maxBytes) {
            val b = input.read()
            // EOF after partial data returns what was read, so "OK" with no newline still counts
            // as success.
            if (b < 0) return if (buffer.isEmpty()) null else buffer.toByteArray()
            if (b == '\n'.code) {
                return buffer.toByteArray()
            }
            if (b == '\r'.code) continue
            buffer.add(b.toByte())
        }
        // This is reached only when maxBytes bytes arrive without a newline. CR bytes are skipped
        // and do not count toward the limit.
        return null
    }
}
