/*
 * Requests and releases VPN sessions against the backend API over a single shared OkHttp client.
 * acquire signs a device payload with the keystore identity and posts it with the account bearer
 * token. It then turns the JSON reply into VpnSessionMaterial, using configured gateway values
 * when the reply leaves them out. release sends a DELETE for a session id. When protectSocket is
 * given, the client's socket factory hands each new socket to it, so both calls go through
 * protected sockets.
 */
package ru.dalsanor.android.session

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.dalsanor.android.config.LocustClientConfig
import ru.dalsanor.android.device.AndroidKeystoreDeviceIdentity
import ru.dalsanor.android.device.DeviceSigningPayload
import ru.dalsanor.android.device.SecureNonce
import ru.dalsanor.android.util.LocustLog

class VpnSessionApiClient(
    private val config: LocustClientConfig,
    private val deviceIdentity: AndroidKeystoreDeviceIdentity,
    private val protectSocket: ((Socket) -> Boolean)? = null,
) {
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * connect, read and write timeouts all come from config.requestTimeoutMs, so each phase is
     * limited separately rather than the call as a whole.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .apply {
            // Every socket is passed to protectSocket before it connects.
            protectSocket?.let { protect ->
                socketFactory(object : SocketFactory() {
                    // OkHttp gets sockets through this no-argument overload and connects them
                    // itself. The other overloads build on it so that every path passes through
                    // protect.
                    override fun createSocket(): Socket = Socket().also { socket -> protect(socket) }

                    override fun createSocket(host: String, port: Int): Socket =
                        createSocket().apply {
                            connect(InetSocketAddress(host, port), config.requestTimeoutMs.toInt())
                        }

                    // The local binding arguments are not applied here; the call goes to the
                    // two-argument overload.
                    override fun createSocket(
                        host: String,
                        port: Int,
                        localHost: InetAddress,
                        localPort: Int,
                    ): Socket = createSocket(host, port)

                    override fun createSocket(host: InetAddress, port: Int): Socket =
                        createSocket().apply {
                            connect(InetSocketAddress(host, port), config.requestTimeoutMs.toInt())
                        }

                    override fun createSocket(
                        address: InetAddress,
                        port: Int,
                        localAddress: InetAddress,
                        localPort: Int,
                    ): Socket = createSocket(address, port)
                })
            }
        }
        .build()

    /**
     * This blocks on the network. It throws VpnSessionException when the server rejects the
     * request, when the body is empty or holds no gateway credentials, or when the transport is
     * not TLS. IOException from execute reaches the caller.
     */
    fun acquire(countryId: String, accountSessionToken: String): VpnSessionMaterial {
        val identity = deviceIdentity.getOrCreatePublicIdentity()
        val issuedAtUtc = Instant.now()
        val requestNonce = SecureNonce.create()
        // countryId is trimmed both here and in the body, so the signed value matches the value
        // that is sent.
        val signingPayload = DeviceSigningPayload.build(
            deviceId = identity.deviceId,
            countryId = countryId.trim(),
            requestNonce = requestNonce,
            clientVersion = config.clientVersion,
            issuedAtUtc = issuedAtUtc,
        )
        // The body carries the signed fields plus the SPKI public key, so the receiver has
        // everything it needs to check deviceSignature.
        val deviceSignature = deviceIdentity.signPayloadBase64(signingPayload)
        val body = JSONObject()
            .put("countryId", countryId.trim())
            .put("deviceId", identity.deviceId)
            .put("clientVersion", config.clientVersion)
            .put("requestNonce", requestNonce)
            .put("devicePublicKey", identity.publicKeySpkiBase64)
            .put("deviceSignature", deviceSignature)
            .put("issuedAtUtc", DeviceSigningPayload.formatIssuedAtUtc(issuedAtUtc))
        val builder = Request.Builder()
            .url("${config.apiBaseUrl.trimEnd('/')}/v1/vpn/sessions")
            .header("Authorization", "Bearer $accountSessionToken")
            .header("Accept", "application/json")
        val request = builder.post(body.toString().toRequestBody(jsonMedia)).build()
        // use closes the response on every path, including the throws inside it.
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The "error" field is preferred, then "code". A body that is not JSON, such as an
                // HTML 502 page, yields "", and the code becomes "HTTP_502".
                val code = try {
                    val obj = JSONObject(raw)
                    obj.optString("error").ifBlank { obj.optString("code") }
                } catch (_: Throwable) {
                    ""
                }
                // The server-supplied code is cut to 64 characters before logging.
                LocustLog.error("VPN_SESSION_REJECTED", "http=${response.code}; code=${code.take(64)}")
                val semanticCode = code.ifBlank { "HTTP_${response.code}" }
                throw VpnSessionException(semanticCode, "VPN session rejected (${response.code})")
            }
            // A body of JSON null gives null and is reported as MALFORMED. Text that is not JSON
            // makes the adapter throw instead.
            val dto = moshi.adapter(AcquireResponseDto::class.java).fromJson(raw)
                ?: throw VpnSessionException("MALFORMED", "Empty VPN session response")
            val gatewaySessionId = dto.gatewaySessionId?.trim().orEmpty()
            val gatewayToken = dto.gatewayToken?.trim().orEmpty()
            // Both values are trimmed first, so whitespace-only values count as missing.
            if (gatewaySessionId.isEmpty() || gatewayToken.isEmpty()) {
                throw VpnSessionException("GATEWAY_AUTH_REQUIRED", "Backend did not return Gateway authorization")
            }
            val gwHost = dto.gateway?.host?.trim()?.ifBlank { null } ?: config.gatewayHost
            // A port outside 1..65535, for example 0 or 70000, falls back to config.gatewayPort.
            val gwPort = dto.gateway?.port?.takeIf { it in 1..65535 } ?: config.gatewayPort
            // A missing or blank value defaults to "Tls", so only an explicit other value fails
            // the check below. The check ignores case, so "tls" passes.
            val transport = dto.gateway?.transportSecurity?.trim()?.ifBlank { null } ?: "Tls"
            // Without an explicit name, SNI uses the resolved host, which may itself be the
            // configured fallback.
            val tlsServerName = dto.gateway?.tlsServerName?.trim()?.ifBlank { null } ?: gwHost
            if (!transport.equals("Tls", ignoreCase = true)) {
                throw VpnSessionException("GATEWAY_TLS_REQUIRED", "Gateway must use TLS")
            }
            LocustLog.stage(
                "VPN_SESSION_READY",
                "country=${dto.countryId}; gwHost=$gwHost; gwPort=$gwPort",
            )
            // backendSessionId becomes "" when the reply has no sessionId. transportSecurity is
            // always written as "Tls" whatever case the server used.
            return VpnSessionMaterial(
                backendSessionId = dto.sessionId?.trim().orEmpty(),
                countryId = dto.countryId?.trim()?.ifBlank { null } ?: countryId,
                expiresAtUtc = parseInstant(dto.expiresAtUtc),
                gatewaySessionId = gatewaySessionId,
                gatewayToken = gatewayToken,
                gatewayHost = gwHost,
                gatewayPort = gwPort,
                tlsServerName = tlsServerName,
                transportSecurity = "Tls",
            )
        }
    }

    // Missing or unparseable expiry falls back to one hour from now.
    private fun parseInstant(value: String?): Instant {
        if (value.isNullOrBlank()) return Instant.now().plusSeconds(3600)
        // The value is tried first as an instant in UTC "Z" form, then as a date-time with an
        // explicit offset such as "+03:00".
        return runCatching { Instant.parse(value) }
            .recoverCatching { OffsetDateTime.parse(value).toInstant() }
            .getOrElse { Instant.now().plusSeconds(3600) }
    }

    fun release(sessionId: String, accountSessionToken: String?) {
        // A blank id sends no request at all.
        if (sessionId.isBlank()) return
        try {
            val builder = Request.Builder()
                .url("${config.apiBaseUrl.trimEnd('/')}/v1/vpn/sessions/$sessionId")
            // The Authorization header is sent only for a non-blank token.
            accountSessionToken?.takeIf { it.isNotBlank() }?.let { token ->
                builder.header("Authorization", "Bearer $token")
            }
            val request = builder.delete().build()
            // The response is closed without its status being checked, so a non-success reply is
            // silent.
            http.newCall(request).execute().close()
        } catch (ex: IOException) {
            LocustLog.warn("VPN_SESSION_RELEASE_FAIL", ex.javaClass.simpleName)
        }
    }

    /**
     * KotlinJsonAdapterFactory fills this through its constructor, and the null defaults let any
     * missing key deserialize as null.
     */
    private data class AcquireResponseDto(
        @Json(name = "sessionId") val sessionId: String? = null,
        @Json(name = "countryId") val countryId: String? = null,
        @Json(name = "expiresAtUtc") val expiresAtUtc: String? = null,
        @Json(name = "gatewaySessionId") val gatewaySessionId: String? = null,
        @Json(name = "gatewayToken") val gatewayToken: String? = null,
        @Json(name = "gateway") val gateway: GatewayDto? = null,
        @Json(name = "temporaryUsername") val temporaryUsername: String? = null,
        @Json(name = "temporaryPassword") val temporaryPassword: String? = null,
    )

    /**
     * port is read as a JSON number; a non-numeric value makes the adapter throw, and the whole
     * acquire fails.
     */
    private data class GatewayDto(
        @Json(name = "host") val host: String? = null,
        @Json(name = "port") val port: Int? = null,
        @Json(name = "transportSecurity") val transportSecurity: String? = null,
        @Json(name = "tlsServerName") val tlsServerName: String? = null,
    )
}
