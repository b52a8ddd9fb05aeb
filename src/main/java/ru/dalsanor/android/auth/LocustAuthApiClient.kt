/*
 * Sends JSON requests to the backend under config.apiBaseUrl and turns each response into a result
 * object or a LocustAuthException. Every public call goes through request. It adds an optional
 * bearer token and runs the call synchronously on the calling thread. It maps transport failures
 * and non-2xx statuses to exception kinds and hands a 2xx body to a per-endpoint parse lambda.
 * Device binding and reauthentication also sign a payload with the keystore-backed device identity
 * through signedBody. Because every call blocks, callers run them off the main thread, as the
 * fragments do on the IO dispatcher.
 */
package ru.dalsanor.android.auth

import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Instant
import java.util.concurrent.TimeUnit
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

/** Blocking client of the LOCUST sign-in and account API. */
class LocustAuthApiClient(
    private val config: LocustClientConfig,
    private val deviceIdentity: AndroidKeystoreDeviceIdentity,
) {
    /**
     * Media type of every request body; the charset parameter declares the JSON text as UTF-8.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * One HTTP client per instance. The same config.requestTimeoutMs applies separately to
     * connecting, reading and writing, so a value of 10000 bounds each phase at 10 s rather than
     * the whole call. An expired timeout surfaces as SocketTimeoutException and becomes
     * Kind.Timeout in request.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Sends no bearer token; the sessionToken in the returned LoginResult is what later calls pass
     * as token.
     */
    fun login(email: String, password: String): LoginResult =
        request("POST", "/api/v1/auth/login", body = JSONObject().put("email", email).put("password", password)) {
            loginResult(it)
        }

    /**
     * Signs in with an account connection code instead of e-mail and password, and yields the same
     * LoginResult shape.
     */
    fun loginWithConnectionCode(code: String): LoginResult =
        request("POST", "/api/v1/auth/login/connection-code", body = JSONObject().put("connectionCode", code)) {
            loginResult(it)
        }

    /**
     * Needs a signed-in session token as bearer. Besides the signed fields, the body carries the
     * device's public key (SPKI, Base64) and its algorithm. The device session fields of the
     * response are nullable and stay null when absent or JSON null.
     */
    fun bindDevice(sessionToken: String, displayName: String): BindDeviceResult {
        val identity = deviceIdentity.getOrCreatePublicIdentity()
        val body = signedBody(identity.deviceId, DeviceSigningPayload.PURPOSE_BIND)
            .put("displayName", displayName)
            .put("devicePublicKey", identity.publicKeySpkiBase64)
            .put("algorithm", identity.algorithm)
        return request("POST", "/api/v1/auth/devices/bind", sessionToken, body) { o ->
            BindDeviceResult(
                registeredDeviceId = o.getString("registeredDeviceId"),
                displayName = o.getString("displayName"),
                isDeviceBound = o.getBoolean("isDeviceBound"),
                deviceSessionToken = o.stringOrNull("deviceSessionToken"),
                deviceSessionExpiresUtc = o.stringOrNull("deviceSessionExpiresUtc")?.let(Instant::parse),
            )
        }
    }

    /**
     * Sends no bearer token: the device session token plus a fresh device signature stand in for
     * it. The response yields a new user session and device session. Every field is required, so a
     * missing one ends as Kind.ParseError.
     */
    fun reauthDeviceSession(deviceSessionToken: String): DeviceReauthResult {
        val deviceId = deviceIdentity.getOrCreatePublicIdentity().deviceId
        val body = signedBody(deviceId, DeviceSigningPayload.PURPOSE_REAUTH).put("deviceSessionToken", deviceSessionToken)
        return request("POST", "/api/v1/auth/device/reauth", body = body) { o ->
            DeviceReauthResult(
                sessionId = o.getString("sessionId"),
                userId = o.getString("userId"),
                email = o.getString("email"),
                sessionToken = o.getString("sessionToken"),
                expiresUtc = Instant.parse(o.getString("expiresUtc")),
                deviceSessionToken = o.getString("deviceSessionToken"),
                deviceSessionExpiresUtc = Instant.parse(o.getString("deviceSessionExpiresUtc")),
                registeredDeviceId = o.getString("registeredDeviceId"),
            )
        }
    }

    /**
     * A missing or null expiresUtc becomes Instant.EPOCH rather than null, so it always compares
     * as already past; registeredDeviceId stays nullable.
     */
    fun getMe(sessionToken: String): AuthMeResult =
        request("GET", "/api/v1/auth/me", sessionToken) { o ->
            AuthMeResult(
                userId = o.getString("userId"),
                email = o.getString("email"),
                planCode = o.getString("planCode"),
                subscriptionStatus = o.getString("subscriptionStatus"),
                expiresUtc = o.stringOrNull("expiresUtc")?.let(Instant::parse) ?: Instant.EPOCH,
                maxDevices = o.getInt("maxDevices"),
                registeredDeviceLimit = o.getInt("registeredDeviceLimit"),
                registeredDeviceCount = o.getInt("registeredDeviceCount"),
                activeVpnDeviceLimit = o.getInt("activeVpnDeviceLimit"),
                activeVpnDeviceCount = o.getInt("activeVpnDeviceCount"),
                isEntitled = o.getBoolean("isEntitled"),
                entitlementKind = o.getString("entitlementKind"),
                isDeviceBound = o.getBoolean("isDeviceBound"),
                registeredDeviceId = o.stringOrNull("registeredDeviceId"),
            )
        }

    fun getConnectionCode(token: String): String =
        request("GET", "/api/v1/account/connection-code", token) { it.getString("connectionCode") }

    /**
     * Posts an empty JSON object because OkHttp rejects a POST without a request body;
     * revokeOtherDevices and logout do the same.
     */
    fun regenerateConnectionCode(token: String): String =
        request("POST", "/api/v1/account/connection-code/regenerate", token, JSONObject()) { it.getString("connectionCode") }

    /**
     * Both arrays are required and read in order; one malformed entry or timestamp fails the whole
     * call with ParseError instead of being skipped.
     */
    fun getAccountActivity(token: String): AccountActivityResult =
        request("GET", "/api/v1/account/activity", token) { o ->
            val devices = o.getJSONArray("devices")
            val history = o.getJSONArray("loginHistory")
            AccountActivityResult(
                downloadedBytes = o.getLong("downloadedBytes"),
                uploadedBytes = o.getLong("uploadedBytes"),
                totalBytes = o.getLong("totalBytes"),
                devices = List(devices.length()) { i ->
                    val d = devices.getJSONObject(i)
                    AccountActivityResult.Device(
                        registeredDeviceId = d.getString("registeredDeviceId"),
                        displayName = d.getString("displayName"),
                        isCurrent = d.getBoolean("isCurrent"),
                        isActive = d.getBoolean("isActive"),
                        lastSeenUtc = Instant.parse(d.getString("lastSeenUtc")),
                    )
                },
                loginHistory = List(history.length()) { i ->
                    val h = history.getJSONObject(i)
                    AccountActivityResult.LoginEntry(
                        loginUtc = Instant.parse(h.getString("loginUtc")),
                        deviceName = h.getString("deviceName"),
                        authMethod = h.getString("authMethod"),
                    )
                },
            )
        }

    /**
     * Success means only a 2xx status; the empty parse lambda ignores any response body.
     */
    fun revokeDevice(token: String, registeredDeviceId: String) =
        request("DELETE", "/api/v1/account/devices/$registeredDeviceId", token) {}

    fun revokeOtherDevices(token: String) =
        request("POST", "/api/v1/account/devices/revoke-others", token, JSONObject()) {}

    fun changePassword(token: String, currentPassword: String, newPassword: String) =
        request(
            "POST",
            "/api/v1/account/password",
            token,
            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword),
        ) {}

    fun logout(token: String) =
        request("POST", "/api/v1/auth/logout", token, JSONObject()) {}

    /** Returns (captchaId, question); each captcha answers once. */
    fun getCaptcha(): Pair<String, String> =
        request("GET", "/api/v1/auth/captcha") { it.getString("captchaId") to it.getString("question") }

    /**
     * Returns the domains in server order; an empty array gives an empty list.
     */
    fun getRegisterDomains(): List<String> =
        request("GET", "/api/v1/auth/register/domains") { o ->
            val domains = o.getJSONArray("domains")
            List(domains.length()) { domains.getString(it) }
        }

    fun sendRegisterCode(email: String, captchaId: String, captchaAnswer: String): SendCodeResult =
        sendCode("/api/v1/auth/register/send-code", email, captchaId, captchaAnswer)

    /**
     * Confirms registration and signs in with the same call, returning the LoginResult that login
     * would.
     */
    fun confirmRegister(email: String, password: String, verificationCode: String): LoginResult =
        request(
            "POST",
            "/api/v1/auth/register/confirm",
            body = JSONObject().put("email", email).put("password", password).put("verificationCode", verificationCode),
            parse = ::loginResult,
        )

    fun sendRecoveryCode(email: String, captchaId: String, captchaAnswer: String): SendCodeResult =
        sendCode("/api/v1/auth/recovery/send-code", email, captchaId, captchaAnswer)

    fun confirmRecovery(email: String, verificationCode: String, newPassword: String) =
        request(
            "POST",
            "/api/v1/auth/recovery/confirm",
            body = JSONObject().put("email", email).put("verificationCode", verificationCode).put("newPassword", newPassword),
        ) {}

    /**
     * Shared by registration and recovery. The captcha id and answer come from getCaptcha. The
     * response gives the code's lifetime and the wait before another send, both in seconds.
     */
    private fun sendCode(path: String, email: String, captchaId: String, captchaAnswer: String): SendCodeResult =
        request(
            "POST",
            path,
            body = JSONObject().put("email", email).put("captchaId", captchaId).put("captchaAnswer", captchaAnswer),
        ) { o ->
            SendCodeResult(
                email = o.getString("email"),
                expiresInSeconds = o.getInt("expiresInSeconds"),
                resendCooldownSeconds = o.getInt("resendCooldownSeconds"),
            )
        }

    /**
     * Builds the fields common to signed requests. The timestamp and nonce are created once and go
     * both into the signed payload and into the body, so the values sent match the values signed.
     * formatIssuedAtUtc fixes the string form of the time. The purpose constant is part of the
     * signed payload but is not a body field.
     */
    private fun signedBody(deviceId: String, purpose: String): JSONObject {
        val issuedAtUtc = Instant.now()
        val requestNonce = SecureNonce.create()
        val payload = DeviceSigningPayload.build(
            deviceId = deviceId,
            countryId = purpose,
            requestNonce = requestNonce,
            clientVersion = config.clientVersion,
            issuedAtUtc = issuedAtUtc,
        )
        return JSONObject()
            .put("deviceId", deviceId)
            .put("requestNonce", requestNonce)
            .put("clientVersion", config.clientVersion)
            .put("issuedAtUtc", DeviceSigningPayload.formatIssuedAtUtc(issuedAtUtc))
            .put("deviceSignature", deviceIdentity.signPayloadBase64(payload))
    }

    /**
     * Shared by login, connection-code login and registration confirm; all five fields are
     * required.
     */
    private fun loginResult(o: JSONObject) = LoginResult(
        sessionId = o.getString("sessionId"),
        userId = o.getString("userId"),
        email = o.getString("email"),
        sessionToken = o.getString("sessionToken"),
        expiresUtc = Instant.parse(o.getString("expiresUtc")),
    )

    /**
     * JSONObject.isNull is true for a missing key and for an explicit JSON null, so both give null
     * here where getString would throw or return text.
     */
    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * Builds, executes and interprets one call: path is appended to apiBaseUrl, token becomes a
     * bearer header when present, and parse runs only on a 2xx response.
     */
    private fun <T> request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        parse: (JSONObject) -> T,
    ): T {
        val builder = Request.Builder()
            .url("${config.apiBaseUrl}$path")
            .header("Accept", "application/json")
            .method(method, body?.toString()?.toRequestBody(jsonMedia))
        token?.let { builder.header("Authorization", "Bearer $it") }
        val (status, raw) = try {
            // use closes the response once the body has been read fully into a string; a missing
            // body becomes an empty string.
            http.newCall(builder.build()).execute().use { response -> response.code to response.body?.string().orEmpty() }
        } catch (ex: SocketTimeoutException) {
            LocustLog.warn("AUTH_HTTP_TIMEOUT", "path=$path")
            throw LocustAuthException(LocustAuthException.Kind.Timeout, "Timeout: $path")
        } catch (ex: IOException) {
            LocustLog.warn("AUTH_HTTP_FAIL", "path=$path; ${ex.javaClass.simpleName}")
            // Only the exception's class name is kept, both in the log and as the exception
            // message.
            throw LocustAuthException(LocustAuthException.Kind.BackendUnavailable, ex.javaClass.simpleName)
        }
        // An error code in the JSON body that exactly equals a Kind name wins; otherwise the
        // status decides. For example, 401 with no body gives Unauthorized, 503 gives
        // BackendUnavailable and 404 gives Unknown. A non-JSON body leaves the code empty.
        if (status !in 200..299) {
            val error = runCatching { JSONObject(raw) }.getOrNull()
            val code = error?.optString("error").orEmpty()
            val kind = LocustAuthException.Kind.entries.firstOrNull { it.name == code }
                ?: when {
                    status == 401 -> LocustAuthException.Kind.Unauthorized
                    status >= 500 -> LocustAuthException.Kind.BackendUnavailable
                    else -> LocustAuthException.Kind.Unknown
                }
            // The logged code is cut to 64 characters, and the server message is not logged.
            LocustLog.warn("AUTH_HTTP_REJECTED", "path=$path; http=$status; error=${code.take(64)}")
            // A blank code is passed as null, so the exception carries a server code only when one
            // was sent.
            throw LocustAuthException(kind, error?.optString("message").orEmpty(), status, code.ifBlank { null })
        }
        return try {
            // A blank 2xx body is read as {}, so endpoints with empty parse lambdas succeed on
            // empty responses. Endpoints that read fields then fail and end as ParseError.
            parse(JSONObject(raw.ifBlank { "{}" }))
        } catch (ex: Exception) {
            LocustLog.warn("AUTH_HTTP_PARSE_FAIL", "path=$path; ${ex.javaClass.simpleName}")
            throw LocustAuthException(LocustAuthException.Kind.ParseError, "Unreadable response: $path", status)
        }
    }
}
