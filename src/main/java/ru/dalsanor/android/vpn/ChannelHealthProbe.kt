package ru.dalsanor.android.vpn

import ru.dalsanor.android.util.LocustLog
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Проверка «канал действительно работает»: HTTPS-запрос через локальный SOCKS5.
 */
object ChannelHealthProbe {
    const val DEFAULT_PROBE_HOST = "connectivitycheck.gstatic.com"
    const val DEFAULT_PROBE_PATH = "/generate_204"
    const val DEFAULT_PROBE_PORT = 443

    fun probeThroughLocalSocks(
        socksPort: Int,
        probeHost: String = DEFAULT_PROBE_HOST,
        probePort: Int = DEFAULT_PROBE_PORT,
        attempts: Int = 2,
    ) {
        LocustLog.stage("HEALTH_PROBE_BEGIN", "host=$probeHost port=$probePort viaSocks=$socksPort")
        var last: Exception? = null
        // At least one attempt runs even when attempts is zero or negative. The return on success
        // leaves the whole function from inside the inline repeat lambda.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            try {
                probeOnce(socksPort, probeHost, probePort)
                LocustLog.stage("HEALTH_PROBE_PASS", "attempt=${attempt + 1}")
                return
            } catch (ex: Exception) {
                last = ex
                LocustLog.warn("HEALTH_PROBE_FAIL", "attempt=${attempt + 1}; ${ex.javaClass.simpleName}")
                // The 250 ms pause also happens after the final failed attempt, just before the
                // throw.
                Thread.sleep(250)
            }
        }
        throw last ?: IllegalStateException("health probe failed")
    }

    private fun probeOnce(socksPort: Int, probeHost: String, probePort: Int) {
        // use closes the plain socket on every exit, including each exception thrown below.
        Socket().use { socks ->
            socks.tcpNoDelay = true
            socks.soTimeout = 10_000
            socks.connect(InetSocketAddress("127.0.0.1", socksPort), 5_000)
            val input = java.io.BufferedInputStream(socks.getInputStream())
            val output = java.io.BufferedOutputStream(socks.getOutputStream())

            // SOCKS5 no-auth
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val hs = ByteArray(2)
            readFully(input, hs)
            // The proxy must reply with version 5 and method 0 (no authentication). Any other pair
            // aborts the attempt.
            if (hs[0].toInt() != 0x05 || hs[1].toInt() != 0x00) {
                throw IllegalStateException("socks_handshake_failed")
            }

            val hostBytes = probeHost.toByteArray(Charsets.UTF_8)
            // The CONNECT request is laid out as version, command 1, reserved 0, address type 3
            // (domain), one length byte, the name bytes and a two-byte big-endian port. For
            // example, port 443 becomes 0x01 0xBB.
            val req = ByteArray(5 + hostBytes.size + 2)
            req[0] = 0x05
            req[1] = 0x01
            req[2] = 0x00
            req[3] = 0x03
            req[4] = hostBytes.size.toByte()
            System.arraycopy(hostBytes, 0, req, 5, hostBytes.size)
            req[5 + hostBytes.size] = ((probePort ushr 8) and 0xFF).toByte()
            req[6 + hostBytes.size] = (probePort and 0xFF).toByte()
            output.write(req)
            output.flush()

            val rep = ByteArray(4)
            readFully(input, rep)
            // Only the reply code is checked. The bound address that follows must still be read
            // off completely, so that the TLS handshake starts on the proxied stream and not on
            // leftover SOCKS bytes.
            if (rep[1].toInt() != 0x00) {
                throw IllegalStateException("socks_connect_failed")
            }
            when (rep[3].toInt() and 0xFF) {
                0x01 -> readFully(input, ByteArray(6)) // IPv4 + port
                0x03 -> {
                    // The domain form is one length byte, then that many name bytes plus two port
                    // bytes.
                    val len = input.read()
                    readFully(input, ByteArray(len + 2))
                }
                // This is the IPv6 form: a 16-byte address plus a 2-byte port.
                0x04 -> readFully(input, ByteArray(18))
                else -> throw IllegalStateException("socks_atyp")
            }

            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // TLS is layered over the already-tunnelled socket. Passing true means closing ssl
            // also closes socks.
            val ssl = factory.createSocket(socks, probeHost, probePort, true) as SSLSocket
            ssl.soTimeout = 8_000
            ssl.startHandshake()
            ssl.outputStream.apply {
                // The path is always DEFAULT_PROBE_PATH, whatever probeHost is. Connection: close
                // asks the server to end the exchange after one reply.
                val http = "GET $DEFAULT_PROBE_PATH HTTP/1.1\r\nHost: $probeHost\r\nConnection: close\r\n\r\n"
                write(http.toByteArray(Charsets.US_ASCII))
                flush()
            }
            val header = ByteArray(128)
            // Only a single read of up to 128 bytes is made, enough for the status line.
            val n = ssl.inputStream.read(header)
            if (n <= 0) throw IllegalStateException("probe_empty_response")
            val text = String(header, 0, n, Charsets.US_ASCII)
            // This is a substring check over whatever arrived. For example, "HTTP/1.1 204 No
            // Content" passes.
            if (!text.contains("204") && !text.contains("200")) {
                throw IllegalStateException("probe_unexpected_status")
            }
            runCatching { ssl.close() }
        }
    }

    /**
     * read may return fewer bytes than requested, so the loop repeats until the buffer is full.
     * End of stream earlier throws probe_eof.
     */
    private fun readFully(input: java.io.BufferedInputStream, buffer: ByteArray) {
        var off = 0
        while (off < buffer.size) {
            val n = input.read(buffer, off, buffer.size - off)
            if (n < 0) throw IllegalStateException("probe_eof")
            off += n
        }
    }
}
