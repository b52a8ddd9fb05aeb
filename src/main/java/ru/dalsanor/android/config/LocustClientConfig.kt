/*
 * Holds the API base URL, gateway host and port, client version and request timeout, with a
 * factory that fills them from build-time constants.
 */
package ru.dalsanor.android.config

import ru.dalsanor.android.BuildConfig

data class LocustClientConfig(
    val apiBaseUrl: String,
    val gatewayHost: String,
    val gatewayPort: Int,
    val clientVersion: String,
    val requestTimeoutMs: Long = 30_000
) {
    companion object {
        fun fromBuildConfig(): LocustClientConfig {
            return LocustClientConfig(
                apiBaseUrl = BuildConfig.DEFAULT_API_BASE_URL.trimEnd('/'),
                gatewayHost = BuildConfig.DEFAULT_GATEWAY_HOST,
                gatewayPort = BuildConfig.DEFAULT_GATEWAY_PORT,
                clientVersion = "android/${BuildConfig.VERSION_NAME}"
            )
        }
    }
}
