// Stand-in for the LOCUST VPN gateway (gateway-test.example:7444), which can't be had here: a TLS server speaking
// GatewayConnectCodec's line protocol that checks each CONNECT against the API stand-in's live grants and then relays
// bytes for real to the requested host:port (resolved through the hosts file), counting them into the account.
package ru.dalsanor.android.standin

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

object LocustGatewayStandIn {
    private const val TIMEOUT_MS = 60_000
    private var server: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val ss = LocustApiStandIn.tlsContext().serverSocketFactory.createServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getByName("gateway-test.example"), 7444), 64)
        server = ss
        thread(isDaemon = true, name = "locust-gateway-standin") {
            while (true) {
                val client = runCatching { ss.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "locust-gateway-client") { runCatching { serve(client) } }
            }
        }
    }

    private fun serve(client: Socket): Unit = client.use {
        client.soTimeout = TIMEOUT_MS
        val input = client.getInputStream()
        val output = client.getOutputStream()
        val request = runCatching { JSONObject(readLine(input)) }.getOrNull()
        val grant = request?.let { LocustApiStandIn.grant(it.optString("sessionId"), it.optString("token")) }
        val error = when {
            request == null -> "bad_request"
            request.optInt("v") != 1 -> "unsupported_version"
            grant == null -> "unauthorized"
            else -> null
        }
        val target = if (error != null || request == null) {
            null
        } else {
            runCatching {
                Socket().apply {
                    soTimeout = TIMEOUT_MS
                    connect(InetSocketAddress(request.getString("host"), request.getInt("port")), 10_000)
                }
            }.getOrNull()
        }
        if (grant == null || target == null) {
            output.write("ERR ${error ?: "unreachable"}\n".toByteArray())
            output.flush()
            return
        }
        target.use {
            output.write("OK\n".toByteArray())
            output.flush()
            val up = thread(isDaemon = true, name = "locust-gateway-up") {
                pump(input, target.getOutputStream()) { grant.addTraffic(it.toLong(), 0) }
                runCatching { target.shutdownOutput() }
            }
            pump(target.getInputStream(), output) { grant.addTraffic(0, it.toLong()) }
            target.close()
            client.close()
            up.join()
        }
    }

    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (line.size() < 4096) {
            val b = input.read()
            if (b < 0 || b == '\n'.code) break
            line.write(b)
        }
        return line.toString(Charsets.UTF_8)
    }

    private fun pump(from: InputStream, to: OutputStream, count: (Int) -> Unit) {
        val buf = ByteArray(16 * 1024)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                count(n)
                to.write(buf, 0, n)
                to.flush()
            }
        }
    }
}
