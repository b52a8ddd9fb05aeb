/*
 * Runs a SOCKS5 listener that accepts only CONNECT requests and relays each one through a gateway
 * connection. start binds a free port, and a single accept thread hands each client socket to a
 * cached relay pool. Each relay task does the no-auth handshake, parses the target, asks the
 * factory's client to connect, replies success, then copies bytes both ways on two extra threads
 * until either side ends. The running flag guards start and close, and close stops accepting by
 * closing the listener and shutting down both executors.
 */
package ru.dalsanor.android.socks

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import ru.dalsanor.android.gateway.LocustGatewayClient
import ru.dalsanor.android.util.LocustLog

/** Loopback SOCKS5 server; forwards each CONNECT to the gateway. */
class LocalSocks5Server(
    private val gatewayFactory: () -> LocustGatewayClient
) : Closeable {
    /**
     * compareAndSet on this flag makes a second start throw and a repeated close do nothing, yet
     * start works again after close.
     */
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptExecutor: ExecutorService? = null
    private var relayExecutor: ExecutorService? = null

    /**
     * Written by start and close and read from other threads; it holds the bound port while
     * running and 0 otherwise.
     */
    @Volatile
    var listenPort: Int = 0
        private set

    fun start() {
        if (!running.compareAndSet(false, true)) {
            error("SOCKS already started")
        }
        LocustLog.stage("LOCAL_SOCKS_START")
        // Port 0 asks the system for a free port, read back into listenPort below; 50 is the
        // accept backlog.
        val ss = ServerSocket(0, 50, InetAddress.getByName(""))
        serverSocket = ss
        listenPort = ss.localPort
        acceptExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "locust-socks-accept").apply { isDaemon = true }
        }
        relayExecutor = Executors.newCachedThreadPool { r ->
            Thread(r, "locust-socks-relay").apply { isDaemon = true }
        }
        acceptExecutor!!.execute { acceptLoop(ss) }
        LocustLog.stage("LOCAL_SOCKS_READY", "port=$listenPort")
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            try {
                val client = ss.accept()
                relayExecutor?.execute { handleClient(client) }
            } catch (_: Exception) {
                if (!running.get()) break
            }
        }
    }

    private fun handleClient(client: Socket) {
        var gateway: Closeable? = null
        try {
            client.tcpNoDelay = true
            val input = BufferedInputStream(client.getInputStream())
            val output = BufferedOutputStream(client.getOutputStream())
            handshake(input, output)
            val target = readConnectRequest(input)
            // gateway is set as soon as the connection exists, so a later failure in this method
            // also closes it.
            val session = gatewayFactory().connect(target.host, target.port).also { gateway = it }
            // SOCKS5 success reply: version 5, reply code 0, reserved, address type IPv4, then an
            // all-zero bound address and port.
            output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            output.flush()
            // Blocks this relay thread until both directions finish; pipe closes both sockets
            // itself, so nothing is closed here on success.
            pipe(input, session.output, session.input, output, client, session)
        } catch (ex: Exception) {
            LocustLog.warn("SOCKS_CLIENT_FAIL", ex.javaClass.simpleName)
            runCatching { gateway?.close() }
            runCatching { client.close() }
        }
    }

    /**
     * Always answers with method 0 (no authentication), whatever the client offers; -1 at end of
     * stream fails the checks.
     */
    private fun handshake(input: InputStream, output: OutputStream) {
        val ver = input.read()
        val nMethods = input.read()
        if (ver != 5 || nMethods < 0) throw java.io.IOException("socks_handshake")
        repeat(nMethods) { input.read() }
        output.write(byteArrayOf(0x05, 0x00))
        output.flush()
    }

    private data class Target(val host: String, val port: Int)

    private fun readConnectRequest(input: InputStream): Target {
        val ver = input.read()
        val cmd = input.read()
        input.read()
        val atyp = input.read()
        /**
         * All four header bytes are read before checking, so the stream is already at the address
         * field.
         */
        if (ver != 5) throw java.io.IOException("socks_version")
        if (cmd != 1) throw java.io.IOException("socks_cmd_unsupported")
        val host = when (atyp) {
            1 -> {
                val ip = ByteArray(4)
                readFully(input, ip)
                InetAddress.getByAddress(ip).hostAddress
            }
            3 -> {
                val len = input.read()
                // Rejects end of stream (-1) and an empty name; one length byte caps names at 255
                // bytes.
                if (len <= 0) throw java.io.IOException("socks_domain")
                val name = ByteArray(len)
                readFully(input, name)
                String(name, Charsets.UTF_8)
            }
            4 -> {
                val ip = ByteArray(16)
                readFully(input, ip)
                InetAddress.getByAddress(ip).hostAddress
            }
            else -> throw java.io.IOException("socks_atyp")
        }
        val portBytes = ByteArray(2)
        readFully(input, portBytes)
        /**
         * Big-endian unsigned: bytes 0x01 0xBB give 443, while 0xFF 0xFF read as short -1 and the
         * mask turns that into 65535.
         */
        val port = ByteBuffer.wrap(portBytes).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
        return Target(host, port)
    }

    private fun pipe(
        clientIn: InputStream,
        gatewayOut: OutputStream,
        gatewayIn: InputStream,
        clientOut: OutputStream,
        client: Socket,
        gateway: Closeable
    ) {
        // Each direction closes both ends when it stops, so the other direction's blocked read
        // fails and its thread ends too, letting both joins return.
        val up = Thread({
            try {
                copy(clientIn, gatewayOut)
            } catch (_: Exception) {
                // ignore
            } finally {
                runCatching { gateway.close() }
                runCatching { client.close() }
            }
        }, "locust-socks-up").apply { isDaemon = true }
        val down = Thread({
            try {
                copy(gatewayIn, clientOut)
            } catch (_: Exception) {
                // ignore
            } finally {
                runCatching { gateway.close() }
                runCatching { client.close() }
            }
        }, "locust-socks-down").apply { isDaemon = true }
        up.start()
        down.start()
        up.join()
        down.join()
    }

    /**
     * Flushes after every chunk so buffered streams pass data on at once.
     */
    private fun copy(from: InputStream, to: OutputStream) {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = from.read(buf)
            if (n < 0) break
            to.write(buf, 0, n)
            to.flush()
        }
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until the array is full
     * and throws on end of stream.
     */
    private fun readFully(input: InputStream, buffer: ByteArray) {
        var off = 0
        while (off < buffer.size) {
            val n = input.read(buffer, off, buffer.size - off)
            if (n < 0) throw java.io.IOException("socks_eof")
            off += n
        }
    }

    /**
     * Closing the listener makes the blocked accept throw, and since running is already false,
     * acceptLoop exits.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) return
        LocustLog.stage("LOCAL_SOCKS_STOP")
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptExecutor?.shutdownNow()
        relayExecutor?.shutdownNow()
        acceptExecutor = null
        relayExecutor = null
        listenPort = 0
    }
}
