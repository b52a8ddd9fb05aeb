package ru.dalsanor.android.updates

data class AndroidUpdateManifest(
    val versionName: String,
    val versionCode: Int,
    val packageUrl: String,
    val sha256: String,
    val size: Long,
    val releaseNotes: String,
    val mandatory: Boolean,
)
