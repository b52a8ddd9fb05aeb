/*
 * Saves the user's per-app VPN choices and routing mode in private SharedPreferences. The package
 * set is stored as a JSON array string, and the mode is stored as its enum name. toggle reads the
 * set, changes it and writes it back through the other two methods, so concurrent callers can
 * overwrite each other's changes.
 */
package ru.dalsanor.android.apps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class AppSelectionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getSelectedPackages(): Set<String> {
        val raw = prefs.getString(KEY_PACKAGES, null) ?: return emptySet()
        // Blank or whitespace-only entries are skipped. Unparseable JSON gives an empty set rather
        // than an error.
        return try {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val p = arr.optString(i).trim()
                    if (p.isNotEmpty()) add(p)
                }
            }
        } catch (e: Exception) {
            emptySet()
        }
    }

    fun setSelectedPackages(packages: Set<String>) {
        val arr = JSONArray()
        // Sorting makes the stored string the same for equal sets whatever their iteration order.
        for (p in packages.sorted()) {
            arr.put(p)
        }
        prefs.edit().putString(KEY_PACKAGES, arr.toString()).apply()
    }

    fun toggle(packageName: String): Boolean {
        val next = getSelectedPackages().toMutableSet()
        // Returns true when the package was absent and is now added, and false when it was
        // removed.
        val willSelect = !next.contains(packageName)
        if (next.contains(packageName)) next.remove(packageName) else next.add(packageName)
        setSelectedPackages(next)
        return willSelect
    }

    fun getRoutingMode(): VpnRoutingMode {
        val raw = prefs.getString(KEY_MODE, VpnRoutingMode.SelectedAppsOnly.name)
        // An unknown stored name, such as one from a renamed constant, falls back to
        // SelectedAppsOnly.
        return runCatching { VpnRoutingMode.valueOf(raw!!) }.getOrDefault(VpnRoutingMode.SelectedAppsOnly)
    }

    fun setRoutingMode(mode: VpnRoutingMode) {
        prefs.edit().putString(KEY_MODE, mode.name).apply()
    }

    companion object {
        private const val KEY_MODE = "routing_mode"
        private const val KEY_PACKAGES = "selected_packages_json"
        private const val PREFS = "locust_app_selection_v1"
    }
}
