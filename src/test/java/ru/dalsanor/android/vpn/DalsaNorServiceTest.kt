/*
 * Robolectric tests that connect and disconnect the VPN from the home screen, down to the VPN
 * builder, the local SOCKS5 relay and LocustApiStandIn's session accounting. A test signs in with
 * the API calls the login screen makes, installs and selects an app, and clicks connect. It then
 * plays the system's part: deliverStartedService takes the intent the app asked to start and calls
 * onStartCommand on the one DalsaNorService instance kept for the test. Progress is read from the
 * service's state and lastError flows. Traffic is checked by echoing bytes through the SOCKS port
 * found in the tunnel configuration.
 */
package ru.dalsanor.android.vpn

import android.app.Activity
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.PersistedUserSession
import ru.dalsanor.android.session.VpnSessionApiClient
import ru.dalsanor.android.standin.CatalogMode
import ru.dalsanor.android.standin.LocustApiStandIn
import ru.dalsanor.android.standin.ShadowTProxyService
import ru.dalsanor.android.standin.ShadowVpnServiceBuilder
import ru.dalsanor.android.ui.LocustMascotView
import ru.dalsanor.android.ui.MainActivity
import ru.dalsanor.android.ui.MainScreen

/** Connecting and disconnecting from the home screen: HomeFragment -> DalsaNorService -> API and gateway stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DalsaNorServiceTest {
    private val app get() = MainScreen.app
    private val client get() = app.authClient
    private val email = "vpn@mail.ru"
    private val password = "secret-1"
    private val browser = "org.example.browser"
    private lateinit var main: MainActivity
    /**
     * Created by the first delivered start and reused for later ones, as the system does for a
     * running service.
     */
    private var service: DalsaNorService? = null
    /**
     * Start id handed to each onStartCommand, increasing as the system numbers starts.
     */
    private var starts = 0

    @Before
    fun setUp() {
        LocustApiStandIn.start()
        LocustApiStandIn.reset()
        // A null prepare result means VPN permission is already granted, so connect starts the
        // service directly; one test sets a consent intent instead.
        ShadowVpnService.setPrepareResult(null)
        ShadowChoreographer.setPaused(true) // the mascot's endless frame loop would otherwise never let the looper idle
        // Cleared so a test cannot read the builder another test established.
        ShadowVpnServiceBuilder.lastEstablished = null
    }

    @After
    fun tearDown() {
        // Only a Connected service is torn down; a test ending Failed or Disconnected is left as
        // it is.
        if (DalsaNorService.state.value != VpnConnectionState.Connected) return
        // The disconnect intent goes straight to the kept instance; service is set by any connect
        // that reached Connected through this class.
        service!!.onStartCommand(DalsaNorService.disconnectIntent(app), 0, ++starts)
        MainScreen.waitUntil("teardown") { DalsaNorService.state.value == VpnConnectionState.Disconnected }
    }

    @Test
    fun connectFromHomeRelaysSelectedAppsThroughGateway() {
        val session = signIn(register = true)
        // DE is the id whose name Германия the home screen's channel text must then show.
        app.channelCatalog.setSelectedCountryId("DE")
        install(browser)
        val svc = connect()

        assertEquals("Подключено", MainScreen.text(main, R.id.statusText))
        assertEquals("Отключить", MainScreen.text(main, R.id.connectButton))
        assertEquals("Германия", MainScreen.text(main, R.id.channelText))
        val note = shadowOf(svc).lastForegroundNotification
        assertEquals(app.getString(R.string.vpn_notification_connected), note.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The sub-text names the routing mode and the count of selected apps, here the one
        // browser.
        assertEquals("Через VPN: Только выбранные приложения · 1", note.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        // Selected-apps mode gives the VPN builder exactly the selected package as its allowed
        // set.
        assertEquals(setOf(browser), ShadowVpnServiceBuilder.lastEstablished!!.allowed)
        assertTrue(ShadowTProxyService.running)

        // The account's downloaded byte count must grow by at least the echoed payload, so relay
        // traffic reaches the API's accounting.
        val before = client.getAccountActivity(session.sessionToken).downloadedBytes
        val payload = "LOCUST echo ".repeat(200).toByteArray()
        assertArrayEquals(payload, echoThroughSocks(payload))
        assertTrue(client.getAccountActivity(session.sessionToken).downloadedBytes - before >= payload.size)

        val port = socksPort() // a second connect replaces the running chain
        // A second connect intent goes to the running service with no disconnect before it; the
        // old port must then refuse connections and the new one relay.
        svc.onStartCommand(DalsaNorService.connectIntent(app), 0, ++starts)
        MainScreen.waitUntil("reconnected") { socksPort() != port && DalsaNorService.state.value == VpnConnectionState.Connected }
        assertTrue(runCatching { Socket(InetAddress.getByName("127.0.0.1"), port).close() }.isFailure)
        assertArrayEquals(payload, echoThroughSocks(payload))

        MainScreen.open(main, R.id.appsFragment)
        MainScreen.click(main, R.id.appsClear)
        // Clearing the selection while connected shows the reconnect hint that stays hidden when
        // disconnected.
        assertTrue(main.requireViewById<android.view.View>(R.id.appsReconnectHint).isShown)
    }

    @Test
    fun disconnectFromHomeReleasesSessionAndClosesSocks() {
        val session = signIn(register = true)
        install(browser)
        val svc = connect()
        val port = socksPort()
        // One active VPN device after connect; disconnect must bring the count back to zero.
        assertEquals(1, client.getMe(session.sessionToken).activeVpnDeviceCount)

        // While connected the same button disconnects, and its intent is also delivered by hand.
        MainScreen.click(main, R.id.connectButton)
        deliverStartedService()
        MainScreen.waitUntil("disconnected") { DalsaNorService.state.value == VpnConnectionState.Disconnected }

        assertEquals("Отключено", MainScreen.text(main, R.id.statusText))
        assertEquals(0, client.getMe(session.sessionToken).activeVpnDeviceCount)
        assertFalse(ShadowTProxyService.running)
        // The service leaves the foreground and stops itself rather than being stopped from
        // outside.
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(runCatching { Socket(InetAddress.getByName("127.0.0.1"), port).close() }.isFailure)
    }

    @Test
    fun homeMascotShowsTheConnectedFrameOnlyOnceConnected() {
        main = MainScreen.launch()
        val mascot = main.requireViewById<LocustMascotView>(R.id.mascotView)
        val image = mascot.getChildAt(0) as ImageView
        Thread.sleep(300) // no frame sequence is packaged: its decode falls back to the single connected frame
        MainScreen.idle()
        // Before any state change the view shows the disconnected drawable; Connecting swaps in
        // its own resource at once.
        assertEquals(R.drawable.locust_disconnected, shadowOf(image.drawable).createdFromResId)
        mascot.applyState(VpnConnectionState.Connecting)
        assertEquals(R.drawable.locust_connecting, shadowOf(image.drawable).createdFromResId)
        mascot.applyState(VpnConnectionState.Connected)
        // The connected frame is a decoded bitmap, not a resource drawable, and arrives later,
        // hence the wait.
        MainScreen.waitUntil("connected frame") { image.drawable is BitmapDrawable }
    }

    @Test
    fun homeRefusesWithoutSessionCountryOrAppsAndAsksForVpnPermission() {
        main = MainScreen.launch()
        // Refused before sign-in; each later step removes one cause of refusal in turn.
        assertRefused(R.string.error_sign_in_required)
        signIn(register = true)
        fun catalog(mode: CatalogMode) {
            LocustApiStandIn.catalogMode = mode
            // refreshBlocking runs on a worker thread and is joined, so the new catalog is in
            // place before the next connect click.
            thread { app.channelCatalog.refreshBlocking() }.join()
        }
        catalog(CatalogMode.Maintenance)
        // With the maintenance catalog the selected country is refused; with the normal one the
        // next missing piece is a selected app.
        assertRefused(R.string.error_country_unavailable)
        catalog(CatalogMode.Normal)
        assertRefused(R.string.error_no_apps_selected)
        install(browser)

        // A non-null prepare result means permission must still be asked for, so connect starts
        // that intent for a result instead of the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        fun consent(result: Int) {
            MainScreen.click(main, R.id.connectButton)
            MainScreen.waitUntil("consent request") { shadowOf(main).peekNextStartedActivityForResult() != null }
            // Answers the consent request as the system dialog would, with the given result code.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result, null)
            MainScreen.idle()
        }
        consent(Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.error_vpn_permission), MainScreen.text(main, R.id.errorText))
        // A cancelled consent shows the permission error and starts no service; an accepted one
        // starts the service with the connect action.
        assertNull(shadowOf(app).nextStartedService)
        consent(Activity.RESULT_OK)
        assertEquals(DalsaNorService.connectIntent(app).action, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun connectFailsWhenAnotherDeviceHoldsTheFreeVpnSlotOrThisDeviceWasRemoved() {
        val other = signIn(register = true)
        // Another device of the same account acquires a session for NL first, taking the free
        // slot.
        VpnSessionApiClient(app.config, app.deviceIdentity).acquire("NL", other.sessionToken)
        // Deleting the device identity key makes the sign-in below come from a different identity
        // than the acquire above.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ru.dalsanor.android.device.identity.v1")
        val session = signIn(register = false)
        install(browser)

        // Waits on lastError instead of Connected: the API refuses with 409, the service fails and
        // leaves the foreground.
        val svc = connect { DalsaNorService.lastError.value != null }
        assertEquals(VpnConnectionState.Failed, DalsaNorService.state.value)
        assertEquals("VPN session rejected (409)", MainScreen.text(main, R.id.errorText))
        assertEquals("Ошибка", MainScreen.text(main, R.id.statusText))
        assertTrue(shadowOf(svc).isForegroundStopped)

        // Revoking this device makes the next connect end with the invalid-session message asking
        // to sign in again.
        client.revokeDevice(session.sessionToken, session.registeredDeviceId!!)
        connect { DalsaNorService.lastError.value == "Сессия недействительна. Войдите снова." }
        assertEquals(VpnConnectionState.Failed, DalsaNorService.state.value)
        assertEquals("Сессия недействительна. Войдите снова.", MainScreen.text(main, R.id.errorText))
    }

    @Test
    fun settingsModeChangeWhileConnectedReconnectsWholeDevice() {
        signIn(register = true)
        install(browser)
        // The controller is kept so the activity can later be taken through pause, stop and
        // destroy.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
        connect()
        MainScreen.open(main, R.id.settingsFragment)
        MainScreen.click(main, R.id.modeWholeDevice)
        // Changing the routing mode while connected asks through a dialog whose positive button
        // reconnects.
        val reconnect = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Переподключить", reconnect.text.toString())
        reconnect.performClick()
        MainScreen.idle()
        screen.pause().stop().destroy() // the app closed within the reconnect's delay

        // The reconnect is a disconnect start now and a connect start posted after a delay; 800 ms
        // of looper time let that delayed start fire after the activity is gone, and each start is
        // delivered by hand.
        deliverStartedService()
        MainScreen.waitUntil("disconnected") { DalsaNorService.state.value == VpnConnectionState.Disconnected }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        deliverStartedService()
        MainScreen.waitUntil("reconnected") { DalsaNorService.state.value == VpnConnectionState.Connected }

        val builder = ShadowVpnServiceBuilder.lastEstablished!!
        // Whole-device mode lists no allowed apps and excludes only the app's own package.
        assertEquals(setOf(app.packageName), builder.disallowed)
        assertTrue(builder.allowed.isEmpty())
        val payload = "whole device".toByteArray()
        assertArrayEquals(payload, echoThroughSocks(payload))
    }

    /** Signs in as LoginFragment leaves the app: account session and this device bound, session saved. */
    private fun signIn(register: Boolean): PersistedUserSession {
        if (register) {
            val (id, question) = client.getCaptcha()
            // The captcha question holds "a + b" and the answer is their sum, e.g. 3 + 4 gives 7;
            // the emailed code is read back from LocustApiStandIn's log.
            val answer = Regex("""(\d+) \+ (\d+)""").find(question)!!.destructured.let { (a, b) -> a.toInt() + b.toInt() }
            client.sendRegisterCode(email, id, answer.toString())
            client.confirmRegister(email, password, LocustApiStandIn.verificationCodeFromLog(email)!!)
        }
        val login = client.login(email, password)
        // Binding yields the device session and the registered device id that the saved session
        // and the revoke test use.
        val bind = client.bindDevice(login.sessionToken, "Android")
        return PersistedUserSession(
            login.sessionToken, login.expiresUtc, bind.deviceSessionToken, bind.deviceSessionExpiresUtc,
            email, login.userId, bind.registeredDeviceId,
        ).also(app.sessionStore::save)
    }

    /** An app installed on the phone and chosen for the tunnel. */
    private fun install(pkg: String) {
        // Unlike the apps-screen helper, only the package is registered, with no launcher
        // activity, and it becomes the whole selection.
        val info = ApplicationInfo().apply { packageName = pkg }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        app.appSelectionStore.setSelectedPackages(setOf(pkg))
    }

    private fun assertRefused(message: Int) {
        MainScreen.click(main, R.id.connectButton)
        // The refusal appears in the home screen's error text, and no service start may follow.
        MainScreen.waitUntil("refusal") { MainScreen.text(main, R.id.errorText) == app.getString(message) }
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun connect(done: () -> Boolean = { DalsaNorService.state.value == VpnConnectionState.Connected }): DalsaNorService {
        // Reuses an activity a test already built and launches one only when none exists.
        if (!::main.isInitialized) main = MainScreen.launch()
        MainScreen.click(main, R.id.connectButton)
        val svc = deliverStartedService()
        MainScreen.waitUntil("connect outcome", done)
        return svc
    }

    /** The system's part of ContextCompat.startForegroundService: the intent reaches the (running) service. */
    private fun deliverStartedService(): DalsaNorService {
        var intent: Intent? = null
        // Polls until the app has asked to start a service and keeps that intent.
        MainScreen.waitUntil("service start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // The first delivery creates the service with that intent; later ones reuse the kept
        // instance, so its state carries across starts.
        val svc = service ?: Robolectric.buildService(DalsaNorService::class.java, intent).create().get()
        svc.onStartCommand(intent, 0, ++starts)
        service = svc
        return svc
    }

    /**
     * Port from the socks5 section of the configuration last handed to ShadowTProxyService; throws
     * if no tunnel was started.
     */
    private fun socksPort() = Regex("""socks5:\s+port: (\d+)""").find(ShadowTProxyService.config!!)!!.groupValues[1].toInt()

    /** Sends [payload] through the local SOCKS5 port to an echo server on this machine and reads it back. */
    private fun echoThroughSocks(payload: ByteArray): ByteArray {
        // Backlog of one: the single relay connection is accepted and echoed until the relay
        // closes it or 10 s pass without data.
        val echo = ServerSocket(0, 1, InetAddress.getByName("localhost"))
        thread(isDaemon = true) { echo.accept().use { it.soTimeout = 10_000; it.getInputStream().copyTo(it.getOutputStream()) } }
        Socket(InetAddress.getByName("127.0.0.1"), socksPort()).use { socket ->
            socket.soTimeout = 10_000
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication); the reply must
            // be version 5 with method 0.
            output.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), input.readNBytes(2))
            val host = "localhost".toByteArray()
            // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain name), a
            // length byte and the name, then the port big-endian; port 50000 gives bytes 0xC3
            // 0x50.
            output.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf((echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            // A 10-byte reply is the size for an IPv4 bound address; its reply field, byte 1, must
            // be 0 (succeeded).
            assertEquals(0, input.readNBytes(10)[1].toInt())
            output.write(payload)
            // readNBytes blocks until all payload bytes come back, the socket closes or the 10 s
            // timeout fires.
            val back = input.readNBytes(payload.size)
            echo.close()
            return back
        }
    }
}
