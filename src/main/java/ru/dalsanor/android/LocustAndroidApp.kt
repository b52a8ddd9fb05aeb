/*
 * Application subclass that builds the app-wide services once in onCreate and exposes them as
 * lateinit properties that only this class can set. Construction order matters: config and
 * deviceIdentity are created before authClient, which takes both, and channelCatalog also reads
 * config.apiBaseUrl. Reading any property before onCreate runs throws
 * UninitializedPropertyAccessException. After wiring, onCreate registers the VPN notification
 * channel and starts a background load of the remote channel catalog. That load runs in a scope
 * tied to the application's lifetime.
 */
package ru.dalsanor.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.dalsanor.android.apps.AppSelectionStore
import ru.dalsanor.android.apps.PackageAppEnumerator
import ru.dalsanor.android.auth.LocustAuthApiClient
import ru.dalsanor.android.auth.SecureSessionStore
import ru.dalsanor.android.channels.HybridChannelCatalog
import ru.dalsanor.android.config.LocustClientConfig
import ru.dalsanor.android.device.AndroidKeystoreDeviceIdentity

class LocustAndroidApp : Application() {

    companion object {
        /**
         * ID under which ensureVpnNotificationChannel registers the channel; notifications posted
         * with this ID get its low importance.
         */
        const val VPN_NOTIFICATION_CHANNEL_ID = "locust_vpn"
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope or its
     * other children.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    lateinit var config: LocustClientConfig
        private set
    lateinit var sessionStore: SecureSessionStore
        private set
    lateinit var deviceIdentity: AndroidKeystoreDeviceIdentity
        private set
    lateinit var authClient: LocustAuthApiClient
        private set
    lateinit var channelCatalog: HybridChannelCatalog
        private set
    lateinit var appSelectionStore: AppSelectionStore
        private set
    lateinit var appEnumerator: PackageAppEnumerator
        private set

    override fun onCreate() {
        super.onCreate()
        config = LocustClientConfig.fromBuildConfig()
        sessionStore = SecureSessionStore(this)
        deviceIdentity = AndroidKeystoreDeviceIdentity(this)
        authClient = LocustAuthApiClient(config, deviceIdentity)
        channelCatalog = HybridChannelCatalog(this, config.apiBaseUrl)
        appSelectionStore = AppSelectionStore(this)
        appEnumerator = PackageAppEnumerator(this)
        ensureVpnNotificationChannel()
        appScope.launch(Dispatchers.IO) {
            // The blocking load runs on the IO dispatcher so that onCreate returns without waiting
            // for it.
            channelCatalog.ensureRemoteLoadedBlocking()
        }
    }

    private fun ensureVpnNotificationChannel() {
        // If the system service is unavailable, no channel is created.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            VPN_NOTIFICATION_CHANNEL_ID,
            getString(R.string.vpn_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel whose ID already exists only updates its name, so calling this on
        // every start keeps a single channel.
        nm.createNotificationChannel(ch)
    }
}
