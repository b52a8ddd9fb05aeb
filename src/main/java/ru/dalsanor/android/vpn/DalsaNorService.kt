package ru.dalsanor.android.vpn

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.AuthSessionCoordinator
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.gateway.LocustGatewayClient
import ru.dalsanor.android.session.VpnSessionApiClient
import ru.dalsanor.android.session.VpnSessionException
import ru.dalsanor.android.session.VpnSessionMaterial
import ru.dalsanor.android.socks.LocalSocks5Server
import ru.dalsanor.android.ui.LocustUiPresentation
import ru.dalsanor.android.util.LocustLog

/**
 * VPN-сервис LOCUST: сессия на бэкенде, локальный SOCKS5 к шлюзу, TUN и hev-socks5-tunnel.
 */
class DalsaNorService : VpnService() {

    companion object {
        private const val ACTION_CONNECT = "ru.dalsanor.android.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "ru.dalsanor.android.vpn.DISCONNECT"
        private const val NOTIFICATION_ID = 1
        private const val GENERIC_ERROR = "Не удалось подключиться к VPN LOCUST."

        private val mutableState = MutableStateFlow(VpnConnectionState.Disconnected)
        val state: StateFlow<VpnConnectionState> = mutableState.asStateFlow()

        private val mutableLastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = mutableLastError.asStateFlow()

        fun connectIntent(context: Context): Intent =
            Intent(context, DalsaNorService::class.java).setAction(ACTION_CONNECT)

        fun disconnectIntent(context: Context): Intent =
            Intent(context, DalsaNorService::class.java).setAction(ACTION_DISCONNECT)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app get() = application as LocustAndroidApp
    private val sessionApi by lazy { VpnSessionApiClient(app.config, app.deviceIdentity, { protect(it) }) }
    private var job: Job? = null
    private var accountToken: String? = null
    private var material: VpnSessionMaterial? = null
    private var socks: LocalSocks5Server? = null
    private var tun: ParcelFileDescriptor? = null
    private var engine: HevSocks5TunnelEngine? = null
    private var monitor: NetworkChangeMonitor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val disconnect = intent?.action == ACTION_DISCONNECT
        startForeground(NOTIFICATION_ID, notification(if (disconnect) null else R.string.vpn_notification_connecting))
        val previous = job
        job = if (disconnect) {
            scope.launch { previous?.cancelAndJoin(); disconnect() }
        } else {
            scope.launch { previous?.join(); connect() }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        val previous = job
        job = scope.launch { previous?.cancelAndJoin(); disconnect() }
    }

    private fun connect() {
        teardown()
        mutableLastError.value = null
        mutableState.value = VpnConnectionState.Preparing
        try {
            val session = AuthSessionCoordinator(app.authClient, app.sessionStore, app.deviceIdentity)
                .ensureAccessSession()
            accountToken = session.sessionToken
            val plan = VpnBuilderConfigurator.planAllowedPackages(app.appSelectionStore, packageName) {
                runCatching { packageManager.getApplicationInfo(it, 0) }.isSuccess
            }.getOrElse { return fail(it.message) }
            mutableState.value = VpnConnectionState.Connecting
            val acquired = sessionApi.acquire(app.channelCatalog.getSelectedCountryId(), session.sessionToken)
            material = acquired
            val server = LocalSocks5Server {
                LocustGatewayClient(
                    acquired.gatewayHost,
                    acquired.gatewayPort,
                    acquired.tlsServerName,
                    acquired.gatewaySessionId,
                    acquired.gatewayToken,
                    { protect(it) },
                )
            }
            socks = server
            server.start()
            ChannelHealthProbe.probeThroughLocalSocks(server.listenPort)
            val established = VpnBuilderConfigurator.establish(this, plan, packageName)
            if (established is VpnBuilderConfigurator.EstablishResult.Failure) return fail(established.reason)
            val fd = (established as VpnBuilderConfigurator.EstablishResult.Success).tun
            tun = fd
            val hev = HevSocks5TunnelEngine(this)
            engine = hev
            hev.startWithConfig(fd.fd, server.listenPort, VpnBuilderConfigurator.TUN_IPV4, VpnBuilderConfigurator.MAP_DNS_IPV4)
            monitor = NetworkChangeMonitor(this) { LocustLog.warn("VPN_NETWORK_LOST", "state=${state.value}") }
                .also { it.start() }
            val routing = LocustUiPresentation.routingSummary(plan.mode, plan.allowedPackages.size)
            startForeground(
                NOTIFICATION_ID,
                notification(R.string.vpn_notification_connected, getString(R.string.vpn_notification_routing, routing)),
            )
            mutableState.value = VpnConnectionState.Connected
            LocustLog.stage("VPN_CONNECTED", "mode=${plan.mode}; country=${acquired.countryId}")
        } catch (ex: Exception) {
            LocustLog.error("VPN_CONNECT_FAIL", ex.javaClass.simpleName, ex)
            fail(
                when (ex) {
                    is LocustAuthException -> ex.toUserMessageRu()
                    is VpnSessionException -> ex.message
                    else -> null
                },
            )
        }
    }

    private fun fail(message: String?) {
        teardown()
        mutableLastError.value = message ?: GENERIC_ERROR
        mutableState.value = VpnConnectionState.Failed
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun disconnect() {
        mutableState.value = VpnConnectionState.Disconnecting
        teardown()
        mutableState.value = VpnConnectionState.Disconnected
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        LocustLog.stage("VPN_DISCONNECTED")
    }

    private fun teardown() {
        monitor?.stop()
        monitor = null
        engine?.stopBlocking()
        engine = null
        runCatching { tun?.close() }
        tun = null
        socks?.close()
        socks = null
        material?.let { sessionApi.release(it.backendSessionId, accountToken) }
        material = null
    }

    private fun notification(textRes: Int?, routing: String? = null): Notification =
        NotificationCompat.Builder(this, LocustAndroidApp.VPN_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_locust)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(textRes?.let { getString(it) })
            .setSubText(routing)
            .setOngoing(true)
            .build()
}
