/*
 * Drives the hev-socks5-tunnel native service through TProxyService. startWithConfig writes a YAML
 * config into filesDir and starts the service on the given TUN descriptor, which forwards to a
 * SOCKS5 port on 127.0.0.1. The started flag records a successful start, so that stop can skip the
 * native stop call; the interface start method always refuses.
 */
package ru.dalsanor.android.vpn

import android.content.Context
import hev.htproxy.TProxyService
import ru.dalsanor.android.util.LocustLog
import java.io.File

/**
 * Плоскость данных: hev-socks5-tunnel поверх локального SOCKS.
 */
class HevSocks5TunnelEngine(private val context: Context) : TunnelEngine {

    override val isImplemented: Boolean = true

    /**
     * Volatile makes a write from the starting thread visible to whichever thread later calls stop
     * or stopBlocking.
     */
    @Volatile
    private var started = false

    fun startWithConfig(tunFd: Int, socksPort: Int, tunIpv4: String, mapDnsIpv4: String) {
        LocustLog.stage("TUN2SOCKS_START", "socksPort=$socksPort")
        val config = buildConfig(socksPort, tunIpv4, mapDnsIpv4)
        val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml")
        configFile.writeText(config)
        // This local val shadows the field. A false result is still accepted when the service
        // reports that it is already running.
        val started = TProxyService.TProxyStartService(configFile.absolutePath, tunFd)
        if (!started && !TProxyService.TProxyIsRunning()) {
            throw IllegalStateException("hev-socks5-tunnel failed to start")
        }
        this.started = true
        LocustLog.stage("TUN2SOCKS_READY")
    }

    /**
     * This always throws. startWithConfig is required because it takes the SOCKS port and
     * addresses that this signature lacks.
     */
    override suspend fun start(tunFd: Int, protectedSocketFactory: ProtectedSocketFactory) {
        throw UnsupportedOperationException("Use startWithConfig")
    }

    override suspend fun stop() {
        if (!started) return
        runCatching { TProxyService.TProxyStopService() }
        started = false
    }

    fun stopBlocking() {
        // Unlike stop, this also stops a service this instance never marked as started. A failing
        // TProxyIsRunning call counts as not running.
        if (!started && !runCatching { TProxyService.TProxyIsRunning() }.getOrDefault(false)) return
        runCatching { TProxyService.TProxyStopService() }
        started = false
    }

    private fun buildConfig(socksPort: Int, tunIpv4: String, mapDnsIpv4: String): String {
        // Конфигурация hev-socks5-tunnel во вложенном YAML.
        return """
        |tunnel:
        |  mtu: ${VpnBuilderConfigurator.MTU}
        |  ipv4: $tunIpv4
        |socks5:
        |  port: $socksPort
        |  address: 127.0.0.1
        |  udp: 'tcp'
        |mapdns:
        |  address: $mapDnsIpv4
        |  port: 53
        |  network: 10.68.64.0
        |  netmask: 255.255.192.0
        |  cache-size: 10000
        |misc:
        |  log-level: warn
    """.trimMargin()
    }
}
