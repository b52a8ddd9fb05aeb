/*
 * Robolectric tests of the update flow on the settings screen. The check button asks
 * LocustApiStandIn for an update manifest and shows either an offer or a refusal. The download
 * button then fetches the package, compares it with the manifest's SHA-256 and keeps it under the
 * cache's updates folder, then starts the package installer or the unknown-sources settings
 * screen. The tests publish manifests, click through MainScreen and wait on each button's enabled
 * state as the sign that the check or download has ended. The running app counts as version 0.3.7,
 * code 11, so only newer versions are offered.
 */
package ru.dalsanor.android.updates

import android.content.Intent
import android.provider.Settings
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.dalsanor.android.R
import ru.dalsanor.android.standin.LocustApiStandIn
import ru.dalsanor.android.ui.MainActivity
import ru.dalsanor.android.ui.MainScreen

@RunWith(RobolectricTestRunner::class)
class AndroidUpdateFlowTest {
    /**
     * 4096 bytes of a fixed pattern (index × 31 mod 251), so the stored file can be compared byte
     * for byte and a reversed copy differs from it.
     */
    private val apk = ByteArray(4096) { (it * 31 % 251).toByte() }

    @Before
    fun setUp() {
        LocustApiStandIn.start()
        LocustApiStandIn.reset()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e } // a coroutine's crash fails the test
    }

    @After
    fun tearDown() = Thread.currentThread().setUncaughtExceptionHandler(null)

    @Test
    fun settingsChecksDownloadsVerifiesAndOpensInstallerOrUnknownSourcesSettings() {
        LocustApiStandIn.publishAndroidUpdate("0.3.8", 12, apk, releaseNotes = "Быстрее подключение")
        val main = openSettings()
        // Holding the LocustApiStandIn monitor holds back its answer until both clicks are done,
        // so the check completes while settings is off screen.
        synchronized(LocustApiStandIn) { // the API answers once the user has left
            MainScreen.click(main, R.id.checkUpdatesButton)
            MainScreen.open(main, R.id.homeFragment)
        }
        // A log line tagged DalsaNor starting with UPDATE_MANIFEST shows the answer arrived; the
        // check button cannot be watched while settings is not shown.
        MainScreen.waitUntil("check answered") { ShadowLog.getLogsForTag("DalsaNor").any { it.msg.startsWith("UPDATE_MANIFEST") } }
        MainScreen.open(main, R.id.settingsFragment)
        // Checks again on the reopened screen and waits for its button before reading the status.
        check(main)
        assertEquals("Доступна версия 0.3.8\nБыстрее подключение", MainScreen.text(main, R.id.updateStatusText))
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.downloadUpdateButton).visibility)

        // With installs from this source allowed, a verified download starts the installer intent
        // at once.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        download(main)
        assertEquals("Обновление 0.3.8 загружено", MainScreen.text(main, R.id.updateStatusText))
        assertArrayEquals(apk, File(main.cacheDir, "updates/locust-0.3.8.apk").readBytes())
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's file provider rather than a file path.
        assertEquals("content://ru.dalsanor.android.fileprovider/updates/locust-0.3.8.apk", install.dataString)

        // Downloading again with the permission withdrawn opens the unknown-sources settings for
        // this package instead and asks the user to allow it and press download again.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(false)
        download(main)
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.dalsanor.android", settings.dataString)
        assertEquals(
            "Разрешите установку из этого источника, затем нажмите «Скачать» снова.",
            MainScreen.text(main, R.id.updateStatusText),
        )
    }

    @Test
    fun settingsRefusesSameOlderBrokenAndTamperedUpdates() {
        val main = openSettings()
        // Each manifest must be refused at check time: the same version, a lower one, a plain-HTTP
        // URL, another host, or a sha256 that is not a hash; the download button stays hidden
        // every time.
        val refusals = listOf(
            { LocustApiStandIn.publishAndroidUpdate("0.3.7", 11, apk) } to "Текущая версия 0.3.7 — обновлений нет",
            { LocustApiStandIn.publishAndroidUpdate("0.3.6", 10, apk) } to "Откат версии запрещён.",
            { LocustApiStandIn.setAndroidUpdateManifest(manifest(url = "http://vpn-service.example/downloads/a.apk")) } to
                "Пакет обновления должен загружаться только по HTTPS.",
            { LocustApiStandIn.setAndroidUpdateManifest(manifest(url = "https://files.example/downloads/a.apk")) } to
                "Недопустимый сервер обновлений.",
            { LocustApiStandIn.setAndroidUpdateManifest(manifest(sha = "not-a-hash")) } to
                "Некорректный SHA-256 в манифесте.",
        )
        for ((publish, message) in refusals) {
            publish()
            check(main)
            assertEquals(message, MainScreen.text(main, R.id.updateStatusText))
            assertEquals(View.GONE, main.requireViewById<View>(R.id.downloadUpdateButton).visibility)
        }

        // The manifest carries the hash of apk but the server sends its reversed bytes, so the
        // check passes and only the download's digest comparison fails.
        LocustApiStandIn.publishAndroidUpdate("0.3.9", 13, apk, servedBytes = apk.reversedArray())
        check(main)
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        download(main)
        assertEquals("Контрольная сумма пакета не совпадает. Обновление отклонено.", MainScreen.text(main, R.id.updateStatusText))
        // The rejected file must not remain in the cache, and no installer is started.
        assertFalse(File(main.cacheDir, "updates/locust-0.3.9.apk").exists())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    private fun openSettings(): MainActivity =
        MainScreen.launch().also { MainScreen.open(it, R.id.settingsFragment) }

    private fun check(main: MainActivity) {
        MainScreen.click(main, R.id.checkUpdatesButton)
        // Relies on the button being disabled while a check runs and enabled again once it ends.
        MainScreen.waitUntil("update check") { main.requireViewById<View>(R.id.checkUpdatesButton).isEnabled }
    }

    private fun download(main: MainActivity) {
        MainScreen.click(main, R.id.downloadUpdateButton)
        MainScreen.waitUntil("update download") { main.requireViewById<View>(R.id.downloadUpdateButton).isEnabled }
    }

    /**
     * Defaults give a valid manifest for 0.3.8, code 12: an HTTPS URL on the accepted host and 64
     * hex characters as SHA-256, so each refusal case changes one field.
     */
    private fun manifest(url: String = "https://vpn-service.example/downloads/a.apk", sha: String = "ab".repeat(32)) =
        """{"versionName":"0.3.8","versionCode":12,"packageUrl":"$url","sha256":"$sha","size":4096,"releaseNotes":"","mandatory":false}"""
}
