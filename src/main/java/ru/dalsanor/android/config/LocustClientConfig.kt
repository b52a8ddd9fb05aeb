package ru.dalsanor.android.config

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
                apiBaseUrl = "https://vpn-api.example".trimEnd('/'),
                gatewayHost = "vpn-gateway.example",
                gatewayPort = 7444,
                clientVersion = "android/0.3.7-debug"
            )
        }
    }
}
