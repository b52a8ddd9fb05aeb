/*
 * Turns the stored routing choice into a plan and builds the VpnService TUN interface from it.
 * planAllowedPackages reads the mode and selection from AppSelectionStore and drops this app and
 * uninstalled packages. establish then applies the fixed address, catch-all route, DNS server and
 * MTU, adds the per-app rules and calls the builder's establish(). resolveAllowList makes the same
 * selection decision over plain sets and returns a sealed outcome instead of a Result. establish
 * catches NameNotFoundException for each package, so a package removed after planning is skipped
 * rather than breaking the build.
 */
package ru.dalsanor.android.vpn

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import ru.dalsanor.android.apps.AppSelectionStore
import ru.dalsanor.android.apps.VpnRoutingMode

/**
 * Central place for TUN + routing geometry.
 *
 * - In selected-apps mode only the chosen, installed packages are routed
 *   through the tunnel; an empty selection is refused before `establish()`.
 * - In whole-device mode this app process is excluded from the tunnel through
 *   an explicit `addDisallowedApplication(self)` call.
 */
object VpnBuilderConfigurator {

    const val MTU = 1500
    const val TUN_IPV4 = "10.68.0.2"
    /**
     * A /32 prefix gives the interface exactly the one IPv4 address above.
     */
    const val TUN_PREFIX = 32
    /** DNS IP advertised to the OS (mapped inside the tunnel). */
    const val MAP_DNS_IPV4 = "10.68.0.3"

    private const val SESSION_NAME = "LOCUST VPN"
    private const val TAG = "DalsaNorBuilder"

    /**
     * EmptySelection and NoValidPackages stay separate, so a caller can tell "nothing chosen"
     * apart from "nothing chosen is installed".
     */
    sealed class AllowListResult {
        data class Allowed(val packages: List<String>) : AllowListResult()
        data object EmptySelection : AllowListResult()
        data object NoValidPackages : AllowListResult()
        data class WholeDevice(val disallowedSelf: String) : AllowListResult()
    }

    /**
     * Pure decision helper: whole-device mode only excludes this app; otherwise
     * the selection is reduced to installed packages other than this app.
     */
    fun resolveAllowList(
        selected: Set<String>,
        selfPackageName: String,
        installed: Set<String>,
        mode: VpnRoutingMode = VpnRoutingMode.SelectedAppsOnly,
    ): AllowListResult {
        // The mode is checked before the selection, so whole-device mode succeeds even with an
        // empty selection.
        if (mode == VpnRoutingMode.WholeDevice) {
            return AllowListResult.WholeDevice(selfPackageName)
        }
        if (selected.isEmpty()) {
            return AllowListResult.EmptySelection
        }
        // Worked case: selected {self, a, b} with installed {a} gives Allowed([a]), while selected
        // {self} alone gives NoValidPackages.
        val allowed = selected
            .filter { it != selfPackageName }
            .filter { installed.contains(it) }
        return if (allowed.isEmpty()) {
            AllowListResult.NoValidPackages
        } else {
            AllowListResult.Allowed(allowed)
        }
    }

    /**
     * When built by planAllowedPackages, allowedPackages is empty in whole-device mode and
     * non-empty and already filtered in selected-apps mode.
     */
    data class Plan(
        val mode: VpnRoutingMode,
        val allowedPackages: List<String>,
    )

    sealed class EstablishResult {
        data class Success(
            val tun: ParcelFileDescriptor,
            val mode: VpnRoutingMode,
            val allowedPackages: List<String>,
        ) : EstablishResult()

        data class Failure(val reason: String) : EstablishResult()
    }

    fun planAllowedPackages(
        selectionStore: AppSelectionStore,
        selfPackageName: String,
        packageInstalled: (String) -> Boolean,
    ): Result<Plan> {
        val mode = selectionStore.getRoutingMode()
        return when (mode) {
            VpnRoutingMode.SelectedAppsOnly -> {
                val selected = selectionStore.getSelectedPackages()
                    .filter { it != selfPackageName }
                    .filter { packageInstalled(it) }
                when {
                    // The raw selection is read again so that an empty selection gets the "select"
                    // message, while a selection holding only this app or only uninstalled apps
                    // gets the "not installed" one.
                    selectionStore.getSelectedPackages().isEmpty() ->
                        Result.failure(
                            IllegalStateException(
                                "Select at least one application before connecting.",
                            ),
                        )
                    selected.isEmpty() ->
                        Result.failure(
                            IllegalStateException(
                                "None of the selected applications are installed.",
                            ),
                        )
                    else -> Result.success(Plan(mode, selected))
                }
            }
            // Whole-device plans carry no packages, and establish excludes this app instead.
            VpnRoutingMode.WholeDevice -> Result.success(Plan(mode, emptyList()))
        }
    }

    /**
     * In selected-apps mode, success only when at least one allowlisted package
     * was accepted by the OS; in every mode only when a [ParcelFileDescriptor]
     * was returned.
     */
    fun establish(
        service: VpnService,
        plan: Plan,
        selfPackageName: String,
    ): EstablishResult {
        val builder = service.Builder()
            .setSession(SESSION_NAME)
            .setMtu(MTU)
            .addAddress(TUN_IPV4, TUN_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(MAP_DNS_IPV4)

        when (plan.mode) {
            VpnRoutingMode.SelectedAppsOnly -> {
                // Counts packages the OS accepted, not packages planned, so one uninstalled since
                // planning adds nothing.
                var allowedApplied = 0
                for (packageName in plan.allowedPackages) {
                    // This app is kept out of the allowlist even when the plan lists it.
                    if (packageName == selfPackageName) {
                        continue
                    }
                    try {
                        builder.addAllowedApplication(packageName)
                        allowedApplied += 1
                    } catch (ignored: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "Skipping uninstalled package: $packageName")
                    }
                }

                // Example: plan [a, b] where both throw NameNotFoundException leaves the count at
                // 0, so this failure returns before the builder's establish() is ever called.
                if (allowedApplied == 0) {
                    return EstablishResult.Failure(
                        "None of the selected applications are installed.",
                    )
                }
            }
            VpnRoutingMode.WholeDevice -> {
                // Keep this app outside the tunnel.
                try {
                    // If this throws, the build continues and the tunnel is still established
                    // without the exclusion.
                    builder.addDisallowedApplication(selfPackageName)
                } catch (ex: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "Could not disallow self package", ex)
                }
            }
        }

        // A null descriptor becomes a Failure rather than a Success.
        val fd: ParcelFileDescriptor = builder.establish()
            ?: return EstablishResult.Failure("VpnService.Builder.establish() returned null (permission revoked?).")

        // Reports the plan's full package list, which can still name packages the loop skipped.
        return EstablishResult.Success(tun = fd, mode = plan.mode, allowedPackages = plan.allowedPackages)
    }
}
