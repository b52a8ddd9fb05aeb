/*
 * Robolectric tests that launch the real splash and main activities and walk the bottom-navigation
 * screens (home, countries, apps, settings, account, about). They check what the views show and
 * what the app's stores hold after clicks. The MainScreen object holds the shared steps: launch,
 * open and click each run the main looper for 50 ms afterwards, so posted work and navigation
 * settle before the next assertion. waitUntil polls for results that come from background work,
 * and rows forces a RecyclerView layout so its bound rows can be read. Each test first starts and
 * resets LocustApiStandIn, whose catalog the countries tests expect.
 */
package ru.dalsanor.android.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.standin.CatalogMode
import ru.dalsanor.android.standin.LocustApiStandIn

/** Drives the real MainActivity and its navigation graph; shared with the update flow test. */
internal object MainScreen {
    /**
     * Casts the Robolectric application to LocustAndroidApp, so a run with any other application
     * class fails here with a ClassCastException.
     */
    val app get() = RuntimeEnvironment.getApplication() as LocustAndroidApp

    /**
     * setup() takes the activity through create, start, resume and visible; the idle that follows
     * lets fragments and the start destination settle before a test reads views.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Advances Robolectric's paused main-looper clock by 50 ms and runs the messages due within
     * that window, delayed posts included.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Polls done on the test thread, idling the looper before each check, until it holds or 20 s
     * of wall-clock time pass; background threads run in real time, so the 25 ms sleep gives them
     * room between checks.
     */
    fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (done()) return idle() // once more: a state set off the main thread reaches the screens' collectors
            // check throws IllegalStateException naming what, so a timeout fails the test with the
            // awaited condition in its message.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    fun open(activity: MainActivity, destination: Int) {
        // Setting selectedItemId goes through the view's item selection as a tap would, so the
        // activity's own listener performs the navigation checked by destination.
        activity.requireViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = destination
        idle()
    }

    /**
     * Null means the navigation graph has no current destination yet; the cast fails if nav_host
     * holds some other fragment.
     */
    fun destination(activity: MainActivity): Int? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .navController.currentDestination?.id

    fun text(activity: MainActivity, id: Int): String = activity.requireViewById<TextView>(id).text.toString()

    fun click(activity: MainActivity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        idle()
    }

    fun rows(activity: MainActivity, list: Int): List<View> {
        val view = activity.requireViewById<RecyclerView>(list)
        // Robolectric does not lay views out by itself, so the list is measured and laid out at
        // exactly 1080 × 4000 px; RecyclerView then binds only the rows that fit that height, and
        // those children are returned in child order.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    fun row(activity: MainActivity, list: Int, labelId: Int, label: String): View =
        rows(activity, list).first { it.requireViewById<TextView>(labelId).text.toString() == label }
}

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    private val app get() = MainScreen.app

    @Before
    fun setUp() {
        // The tests below change LocustApiStandIn's catalogMode, so each test starts it and resets
        // it first.
        LocustApiStandIn.start()
        LocustApiStandIn.reset()
    }

    @Test
    fun splashOpensMainWhoseBottomNavSwitchesScreensAndHeader() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash opens MainActivity by itself; two seconds of looper time let a delayed start
        // it posts run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // MainActivity is built from the very intent the splash started, so whatever that intent
        // carries reaches the new activity as in a real launch.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        MainScreen.idle()
        assertEquals(R.id.homeFragment, MainScreen.destination(main))
        assertEquals(main.getString(R.string.nav_home), MainScreen.text(main, R.id.headerSubtitle))
        // Visits every bottom-nav destination and ends on home again, so home is checked both as
        // the start destination and as a target reached from another screen; the header subtitle
        // must follow each switch.
        listOf(
            R.id.countriesFragment to R.string.nav_countries,
            R.id.appsFragment to R.string.nav_apps,
            R.id.settingsFragment to R.string.nav_settings,
            R.id.accountFragment to R.string.nav_account,
            R.id.homeFragment to R.string.nav_home,
        ).forEach { (destination, label) ->
            MainScreen.open(main, destination)
            assertEquals(destination, MainScreen.destination(main))
            assertEquals(main.getString(label), MainScreen.text(main, R.id.headerSubtitle))
        }
    }

    @Test
    fun countriesScreenSelectsEnabledCountryAndRefusesOneInMaintenance() {
        val main = MainScreen.launch()
        MainScreen.open(main, R.id.countriesFragment)
        // Waiting for the exact four names in this order makes sure the rows come from
        // LocustApiStandIn's catalog before any click.
        MainScreen.waitUntil("remote catalog") { names(main) == STAND_IN_NAMES }
        // Kept so the refused click below can be shown to leave the selection unchanged.
        val before = app.channelCatalog.getSelectedCountryId()

        // Clicking the country in maintenance must open a dialog and leave the stored selection as
        // it was.
        MainScreen.row(main, R.id.countriesList, R.id.countryName, MAINTENANCE_NAME).performClick()
        MainScreen.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(before, app.channelCatalog.getSelectedCountryId())
        ShadowDialog.getLatestDialog().dismiss()

        val pick = MainScreen.row(main, R.id.countriesList, R.id.countryName, PICK_NAME)
        // An available country's row shows the status text Доступен before it is picked.
        assertEquals("Доступен", pick.requireViewById<TextView>(R.id.countryStatus).text.toString())
        pick.performClick()
        MainScreen.idle()
        assertEquals(PICK_ID, app.channelCatalog.getSelectedCountryId())
        // Only the selected row shows its mark, so the filtered list must hold the picked name
        // alone and no earlier selection.
        val marked = MainScreen.rows(main, R.id.countriesList)
            .filter { it.requireViewById<View>(R.id.countrySelectedMark).visibility == View.VISIBLE }
            .map { it.requireViewById<TextView>(R.id.countryName).text.toString() }
        assertEquals(listOf(PICK_NAME), marked)
    }

    @Test
    fun countriesScreenFallsBackToPackagedListWhenApiIsDownOrAnswersGarbage() {
        // Expected list built from the packaged servers.json asset: entries sorted by their
        // sortOrder field, then mapped to their names.
        val packaged = JSONArray(app.assets.open("servers.json").reader().readText()).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.sortedBy { it.getInt("sortOrder") }.map { it.getString("name") }
        }
        // Both an unreachable API and one answering malformed data must end with the packaged
        // list; a fresh activity is launched after catalogMode is set, so the screen fetches under
        // that mode.
        for (mode in listOf(CatalogMode.Unreachable, CatalogMode.Garbage)) {
            LocustApiStandIn.catalogMode = mode
            val main = MainScreen.launch()
            MainScreen.open(main, R.id.countriesFragment)
            MainScreen.waitUntil("packaged catalog for $mode") { names(main) == packaged }
        }
    }

    @Test
    fun appsScreenSearchesShowsSystemAppsTogglesSelectionAndClears() {
        // Two user apps and one with FLAG_SYSTEM; the system app must stay hidden until
        // appsShowSystem is clicked.
        install("org.example.notes", "Заметки", system = false)
        install("org.example.maps", "Карты", system = false)
        install("com.android.dialer", "Телефон", system = true)
        val main = MainScreen.launch()
        MainScreen.open(main, R.id.appsFragment)
        // Only the two user apps appear at first, in this order.
        MainScreen.waitUntil("installed apps") { labels(main) == listOf("Заметки", "Карты") }

        // Search matches part of the label regardless of case: the lower-case query кар keeps
        // Карты and drops Заметки.
        main.requireViewById<TextView>(R.id.appsSearch).text = "кар"
        MainScreen.idle()
        assertEquals(listOf("Карты"), labels(main))
        // Clearing the search has no idle of its own; the click below idles once for both the
        // cleared filter and the system toggle.
        main.requireViewById<TextView>(R.id.appsSearch).text = ""
        MainScreen.click(main, R.id.appsShowSystem)
        assertEquals(listOf("Заметки", "Карты", "Телефон"), labels(main))

        // Each tap on a row's appSelected view toggles that package; one user app plus the system
        // app give a stored selection of two.
        MainScreen.row(main, R.id.appsList, R.id.appLabel, "Карты").requireViewById<View>(R.id.appSelected).performClick()
        MainScreen.row(main, R.id.appsList, R.id.appLabel, "Телефон").requireViewById<View>(R.id.appSelected).performClick()
        MainScreen.idle()
        assertEquals(setOf("org.example.maps", "com.android.dialer"), app.appSelectionStore.getSelectedPackages())
        assertEquals(main.getString(R.string.apps_selected_count, 2), MainScreen.text(main, R.id.appsSelectedCount))
        // With no VPN connected in this test, the reconnect hint stays hidden after the selection
        // changes.
        assertEquals(View.GONE, main.requireViewById<View>(R.id.appsReconnectHint).visibility)

        // Clearing empties the stored selection and the count text drops to zero.
        MainScreen.click(main, R.id.appsClear)
        assertEquals(emptySet<String>(), app.appSelectionStore.getSelectedPackages())
        assertEquals(main.getString(R.string.apps_selected_count, 0), MainScreen.text(main, R.id.appsSelectedCount))
    }

    @Test
    fun settingsScreenSwitchesRoutingModeAndOpensAppsAndAccount() {
        // Stored before launch so settings shows a count of two on first display; the packages are
        // not installed, yet the count still includes them.
        app.appSelectionStore.setSelectedPackages(setOf("org.example.notes", "org.example.maps"))
        val main = MainScreen.launch()
        MainScreen.open(main, R.id.settingsFragment)
        assertEquals(main.getString(R.string.apps_selected_count, 2), MainScreen.text(main, R.id.appsCountText))
        assertEquals(main.getString(R.string.account_signed_out), MainScreen.text(main, R.id.accountSummaryText))
        // The same version AndroidUpdateFlowTest treats as current.
        assertEquals("Версия 0.3.7", MainScreen.text(main, R.id.versionText))

        // Each routing-mode click is written to appSelectionStore by the time the click's idle
        // ends.
        MainScreen.click(main, R.id.modeWholeDevice)
        assertEquals(VpnRoutingMode.WholeDevice, app.appSelectionStore.getRoutingMode())
        MainScreen.click(main, R.id.modeSelectedApps)
        assertEquals(VpnRoutingMode.SelectedAppsOnly, app.appSelectionStore.getRoutingMode())

        MainScreen.click(main, R.id.openAppsButton)
        assertEquals(R.id.appsFragment, MainScreen.destination(main))
        // Going back pops the apps screen, so the account button is clicked on settings again.
        main.onBackPressed()
        MainScreen.idle()
        MainScreen.click(main, R.id.openAccountButton)
        assertEquals(R.id.accountFragment, MainScreen.destination(main))
    }

    @Test
    fun aboutScreenFromSettingsShowsVersion() {
        val main = MainScreen.launch()
        MainScreen.open(main, R.id.settingsFragment)
        MainScreen.click(main, R.id.aboutButton)
        assertEquals(R.id.aboutFragment, MainScreen.destination(main))
        // Version name and, in parentheses, version code 11, the pair AndroidUpdateFlowTest treats
        // as current.
        assertEquals("Android 0.3.7 (11)", MainScreen.text(main, R.id.aboutVersion))
    }

    private fun names(main: MainActivity) =
        MainScreen.rows(main, R.id.countriesList).map { it.requireViewById<TextView>(R.id.countryName).text.toString() }

    private fun labels(main: MainActivity) =
        MainScreen.rows(main, R.id.appsList).map { it.requireViewById<TextView>(R.id.appLabel).text.toString() }

    // The phone's own part: an installed package with a launcher activity.
    private fun install(pkg: String, label: String, system: Boolean) {
        // installPackage registers only the package; the activity and its MAIN/LAUNCHER intent
        // filter are added separately so a launcher-intent query on the package manager finds it.
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            // FLAG_SYSTEM marks the package as a system app, which the apps screen hides until its
            // system toggle is on.
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val launcher = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private companion object {
        /**
         * Country names in the order the countries screen must show LocustApiStandIn's catalog;
         * PICK_ID is the id behind PICK_NAME.
         */
        val STAND_IN_NAMES = listOf("Нидерланды", "Германия", "Финляндия", "США")
        const val MAINTENANCE_NAME = "США"
        const val PICK_NAME = "Германия"
        const val PICK_ID = "DE"
    }
}
