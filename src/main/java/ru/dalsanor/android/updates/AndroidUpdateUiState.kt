/*
 * Stages an update UI can show, from idle to install or failure.
 */
package ru.dalsanor.android.updates

enum class AndroidUpdateUiState {
    Idle,
    Checking,
    UpToDate,
    Available,
    Downloading,
    ReadyToInstall,
    Failed
}
