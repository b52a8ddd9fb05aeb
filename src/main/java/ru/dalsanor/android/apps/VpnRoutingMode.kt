package ru.dalsanor.android.apps

/**
 * Stored by name, so renaming a constant resets saved choices.
 */
enum class VpnRoutingMode {
    /** Только выбранные пакеты идут через туннель. */
    SelectedAppsOnly,

    /** Весь трафик устройства. */
    WholeDevice,
}
