// Stand-in for the LOCUST backend API (vpn-api.example, vpn-service.example), which can't be had here: an in-memory
// HTTPS server with real accounts, sessions, device-signature checks, VPN grants for LocustGatewayStandIn, the server
// catalog, Android updates and the /generate_204 health probe.
package ru.dalsanor.android.standin

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import ru.dalsanor.android.device.DeviceSigningPayload

typealias CatalogMode = LocustApiStandIn.CatalogMode

class GatewayGrant(val gatewaySessionId: String, val token: String, val backendSessionId: String, val email: String) {
    fun addTraffic(uploadedBytes: Long, downloadedBytes: Long) =
        LocustApiStandIn.addTraffic(email, uploadedBytes, downloadedBytes)
}

object LocustApiStandIn {
    enum class CatalogMode { Normal, Maintenance, Unreachable, Garbage }

    private const val LOG = "[LOCUST API stand-in]"
    private val DOMAINS = listOf("mail.ru", "yandex.ru", "gmail.com")
    private val SESSION_TTL = Duration.ofHours(1)
    private val DEVICE_SESSION_TTL = Duration.ofDays(30)
    private val CODE_TTL = Duration.ofMinutes(10)
    private val CLOCK_SKEW = Duration.ofMinutes(5)
    private val COUNTRIES = listOf(
        country("nl-1", "Нидерланды", "Netherlands", "NL", "enabled", 1),
        country("de-1", "Германия", "Germany", "DE", "enabled", 2),
        country("fi-1", "Финляндия", "Finland", "FI", "enabled", 3),
        country("us-1", "США", "United States", "US", "maintenance", 4),
    )
    private val GATEWAY = mapOf(
        "host" to "gateway-test.example",
        "port" to 7444,
        "transportSecurity" to "Tls",
        "tlsServerName" to "gateway-test.example",
    )

    private val random = SecureRandom()
    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    private var server: HttpsServer? = null

    private class Account(val userId: String, val email: String, var connectionCode: String) {
        var salt = ByteArray(0)
        var pwd = ByteArray(0)
        var plan = "free"
        var status = "None"
        var expires: Instant? = null
        val devices = ArrayList<Device>()
        val logins = ArrayList<Login>()
        var up = 0L
        var down = 0L
        val paid get() = status == "Active"
    }

    private class Device(val account: Account, val id: String, val deviceId: String, val spki: ByteArray, var name: String) {
        var lastSeen: Instant = Instant.now()
        var token: String? = null
        var tokenExpires: Instant = Instant.EPOCH
    }

    private class Login(val at: Instant, val method: String, var deviceName: String)

    private class Session(
        val id: String,
        val token: String,
        val account: Account,
        val expires: Instant,
        val login: Login,
        var device: Device?,
    ) {
        var revoked = false
    }

    private class Vpn(
        val id: String,
        val gatewaySessionId: String,
        val token: String,
        val session: Session,
        val device: Device,
        val countryId: String,
        val expires: Instant,
    ) {
        var released = false
    }

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val vpns = HashMap<String, Vpn>()
    private val captchas = HashMap<String, Int>()
    private val codes = HashMap<String, Pair<String, Instant>>()
    private val loggedCodes = HashMap<String, String>()
    private val nonces = HashSet<String>()
    private var manifest: String? = null
    private var download: Pair<String, ByteArray>? = null

    @Volatile
    var catalogMode = CatalogMode.Normal

    @Synchronized
    fun start() {
        if (server != null) return
        val tls = tlsContext()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("vpn-api.example"), 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "locust-api-standin").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
        LocustGatewayStandIn.start()
    }

    /** The stand-ins' server TLS: the key store the build generates (names from stubs/hosts). */
    internal fun tlsContext(): SSLContext {
        val pass = System.getProperty("locust.standin.password").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("locust.standin.keystore")).use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    @Synchronized
    fun reset() {
        listOf(accounts, sessions, vpns, captchas, codes, loggedCodes).forEach { it.clear() }
        nonces.clear()
        manifest = null
        download = null
        catalogMode = CatalogMode.Normal
    }

    @Synchronized
    fun verificationCodeFromLog(email: String): String? = loggedCodes[email.trim().lowercase()]

    @Synchronized
    fun markPaid(email: String, until: Instant) {
        account(email).apply { plan = "premium"; status = "Active"; expires = until }
    }

    @Synchronized
    fun markExpired(email: String) {
        account(email).status = "Expired"
    }

    @Synchronized
    fun publishAndroidUpdate(
        versionName: String,
        versionCode: Int,
        apk: ByteArray,
        releaseNotes: String = "",
        servedBytes: ByteArray = apk,
    ) {
        val file = "locust-android-$versionName.apk"
        manifest = String(
            json(
                mapOf(
                    "versionName" to versionName,
                    "versionCode" to versionCode,
                    "packageUrl" to "https://vpn-service.example/downloads/$file",
                    "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(apk)),
                    "size" to apk.size,
                    "releaseNotes" to releaseNotes,
                    "mandatory" to false,
                ),
            ),
        )
        download = file to servedBytes
    }

    @Synchronized
    fun setAndroidUpdateManifest(rawJson: String) {
        manifest = rawJson
    }

    @Synchronized
    fun grant(gatewaySessionId: String, token: String): GatewayGrant? =
        vpns.values.find { it.gatewaySessionId == gatewaySessionId && it.token == token && live(it) }
            ?.let { GatewayGrant(it.gatewaySessionId, it.token, it.id, it.session.account.email) }

    @Synchronized
    internal fun addTraffic(email: String, uploadedBytes: Long, downloadedBytes: Long) {
        accounts[email]?.apply { up += uploadedBytes; down += downloadedBytes }
    }

    private fun account(email: String) =
        accounts[email.trim().lowercase()] ?: throw IllegalArgumentException("No stand-in account $email")

    // --- HTTP ---

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String = "application/json; charset=utf-8")

    private class Call(val method: String, val path: String, val auth: String?, val raw: String) {
        val body: Map<*, *> by lazy {
            if (raw.isBlank()) emptyMap<Any, Any>() else runCatching { json.fromJson(raw) as Map<*, *> }
                .getOrElse { throw invalid("Некорректный JSON.") }
        }

        fun str(name: String): String = when (val v = body[name]) {
            null -> ""
            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            else -> v.toString()
        }.trim().ifEmpty { throw invalid("Заполните поле: $name.") }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(ex.requestMethod, ex.requestURI.path.trimEnd('/'), ex.requestHeaders.getFirst("Authorization"), raw)
            synchronized(this) { route(call) }
        } catch (e: ApiError) {
            Reply(e.status, json(mapOf("error" to e.code, "message" to e.message)))
        } catch (e: Exception) {
            Reply(500, json(mapOf("error" to "Internal", "message" to e.toString())))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body?.size?.takeIf { it > 0 }?.toLong() ?: -1L)
        ex.responseBody.use { out -> reply.body?.let { out.write(it) } }
        println("$LOG ${ex.requestMethod} ${ex.requestURI.path} -> ${reply.status}")
    }

    private fun route(c: Call): Reply {
        val p = c.path
        if (p == "/generate_204") return Reply(204)
        return when ("${c.method} $p") {
            "POST /api/v1/auth/login" -> {
                val a = accounts[c.str("email").lowercase()]
                val password = c.str("password")
                if (a == null || !checkPassword(a, password)) {
                    throw ApiError(401, "InvalidCredentials", "Неверный email или пароль.")
                }
                ok(loginResult(signIn(a, "password")))
            }
            "POST /api/v1/auth/login/connection-code" -> {
                val code = c.str("connectionCode").uppercase()
                val a = accounts.values.find { it.connectionCode == code }
                    ?: throw ApiError(401, "InvalidConnectionCode", "Неверный код подключения.")
                ok(loginResult(signIn(a, "connection-code")))
            }
            "POST /api/v1/auth/devices/bind" -> bind(c)
            "GET /api/v1/auth/me" -> me(session(c))
            "GET /api/v1/account/connection-code" -> ok(mapOf("connectionCode" to session(c).account.connectionCode))
            "POST /api/v1/account/connection-code/regenerate" -> {
                val a = session(c).account
                a.connectionCode = connectionCode()
                ok(mapOf("connectionCode" to a.connectionCode))
            }
            "GET /api/v1/account/activity" -> activity(session(c))
            "POST /api/v1/account/devices/revoke-others" -> {
                val s = session(c)
                revoke(s.account) { it == s || (s.device != null && it.device == s.device) }
                s.account.devices.filter { it != s.device }.forEach { it.token = null }
                Reply(204)
            }
            "POST /api/v1/account/password" -> {
                val s = session(c)
                val current = c.str("currentPassword")
                val next = c.str("newPassword")
                if (!checkPassword(s.account, current)) {
                    throw ApiError(401, "InvalidCredentials", "Неверный текущий пароль.")
                }
                setPassword(s.account, next)
                revoke(s.account) { it == s }
                s.account.devices.filter { it != s.device }.forEach { it.token = null }
                Reply(204)
            }
            "POST /api/v1/auth/logout" -> {
                session(c).revoked = true
                Reply(204)
            }
            "POST /api/v1/auth/device/reauth" -> reauth(c)
            "GET /api/v1/auth/captcha" -> {
                val a = 1 + random.nextInt(9)
                val b = 1 + random.nextInt(9)
                val id = UUID.randomUUID().toString()
                captchas[id] = a + b
                ok(mapOf("captchaId" to id, "question" to "Сколько будет $a + $b?"))
            }
            "GET /api/v1/auth/register/domains" -> ok(mapOf("domains" to DOMAINS))
            "POST /api/v1/auth/register/send-code" -> {
                val email = email(c, registration = true)
                checkCaptcha(c)
                if (email in accounts) throw emailExists()
                sendCode("register", email, log = true)
            }
            "POST /api/v1/auth/register/confirm" -> {
                val email = email(c, registration = true)
                val password = c.str("password")
                checkCode("register", email, c)
                if (email in accounts) throw emailExists()
                codes.remove("register:$email")
                val a = Account(UUID.randomUUID().toString(), email, connectionCode())
                setPassword(a, password)
                accounts[email] = a
                ok(loginResult(signIn(a, "password")))
            }
            "POST /api/v1/auth/recovery/send-code" -> {
                val email = email(c, registration = false)
                checkCaptcha(c)
                sendCode("recovery", email, log = email in accounts)
            }
            "POST /api/v1/auth/recovery/confirm" -> {
                val email = email(c, registration = false)
                checkCode("recovery", email, c)
                val a = account(email)
                setPassword(a, c.str("newPassword"))
                codes.remove("recovery:$email")
                revoke(a) { false }
                a.devices.forEach { it.token = null }
                Reply(204)
            }
            "GET /api/v1/vpn/servers" -> when (catalogMode) {
                CatalogMode.Normal -> ok(COUNTRIES)
                CatalogMode.Maintenance -> ok(COUNTRIES.map { it + ("availability" to "maintenance") })
                CatalogMode.Unreachable -> throw ApiError(503, "BackendUnavailable", "Сервис временно недоступен.")
                CatalogMode.Garbage -> Reply(200, "not json".toByteArray(), "text/plain; charset=utf-8")
            }
            "POST /v1/vpn/sessions" -> acquire(c)
            "GET /api/v1/android/update" ->
                Reply(200, manifest?.toByteArray() ?: throw notFound("Обновление не опубликовано."))
            else -> when {
                c.method == "DELETE" && p.startsWith("/api/v1/account/devices/") -> {
                    val a = session(c).account
                    val id = p.substringAfterLast('/')
                    if (!a.devices.removeIf { it.id == id }) throw notFound("Устройство не найдено.")
                    Reply(204)
                }
                c.method == "DELETE" && p.startsWith("/v1/vpn/sessions/") -> {
                    val s = session(c)
                    val v = vpns[p.substringAfterLast('/')]?.takeIf { it.session.account == s.account }
                        ?: throw notFound("VPN-сессия не найдена.")
                    v.released = true
                    Reply(204)
                }
                c.method == "GET" && p.startsWith("/downloads/") -> download
                    ?.takeIf { it.first == p.removePrefix("/downloads/") }
                    ?.let { Reply(200, it.second, "application/vnd.android.package-archive") }
                    ?: throw notFound("Файл не найден.")
                else -> throw notFound("Не найдено.")
            }
        }
    }

    // --- accounts and sessions ---

    private fun session(c: Call): Session {
        val token = c.auth?.removePrefix("Bearer")?.trim().orEmpty()
        val s = sessions[token]?.takeIf { live(it) }
            ?: throw ApiError(401, "Unauthorized", "Сессия недействительна. Войдите снова.")
        s.device?.lastSeen = Instant.now()
        return s
    }

    private fun live(s: Session) =
        !s.revoked && s.expires.isAfter(Instant.now()) && s.device.let { it == null || it in s.account.devices }

    private fun live(v: Vpn) =
        !v.released && live(v.session) && v.device in v.device.account.devices && v.expires.isAfter(Instant.now())

    private fun signIn(a: Account, method: String, device: Device? = null): Session {
        val login = Login(Instant.now(), method, device?.name ?: "—")
        a.logins.add(0, login)
        val s = Session(UUID.randomUUID().toString(), token(), a, Instant.now().plus(SESSION_TTL), login, device)
        sessions[s.token] = s
        return s
    }

    private fun revoke(a: Account, keep: (Session) -> Boolean) =
        sessions.values.filter { it.account == a && !keep(it) }.forEach { it.revoked = true }

    private fun loginResult(s: Session) = mapOf(
        "sessionId" to s.id,
        "userId" to s.account.userId,
        "email" to s.account.email,
        "sessionToken" to s.token,
        "expiresUtc" to iso(s.expires),
    )

    private fun me(s: Session): Reply {
        val a = s.account
        return ok(
            mapOf(
                "userId" to a.userId,
                "email" to a.email,
                "planCode" to a.plan,
                "subscriptionStatus" to a.status,
                "expiresUtc" to a.expires?.let(::iso),
                "maxDevices" to deviceLimit(a),
                "registeredDeviceLimit" to deviceLimit(a),
                "registeredDeviceCount" to a.devices.size,
                "activeVpnDeviceLimit" to vpnLimit(a),
                "activeVpnDeviceCount" to vpnDevices(a, except = null),
                "isEntitled" to a.paid,
                "entitlementKind" to if (a.paid) "Premium" else "Free",
                "isDeviceBound" to (s.device != null),
                "registeredDeviceId" to s.device?.id,
            ),
        )
    }

    private fun activity(s: Session): Reply {
        val a = s.account
        val devices = a.devices.map { d ->
            mapOf(
                "registeredDeviceId" to d.id,
                "displayName" to d.name,
                "isCurrent" to (d == s.device),
                "isActive" to (d.tokenExpires.isAfter(Instant.now()) && d.token != null ||
                    sessions.values.any { it.device == d && live(it) }),
                "lastSeenUtc" to iso(d.lastSeen),
            )
        }
        val logins = a.logins.map {
            mapOf("loginUtc" to iso(it.at), "deviceName" to it.deviceName, "authMethod" to it.method)
        }
        return ok(
            mapOf(
                "downloadedBytes" to a.down,
                "uploadedBytes" to a.up,
                "totalBytes" to a.down + a.up,
                "devices" to devices,
                "loginHistory" to logins,
            ),
        )
    }

    private fun deviceLimit(a: Account) = if (a.paid) 5 else 3

    private fun vpnLimit(a: Account) = if (a.paid) 3 else 1

    private fun vpnDevices(a: Account, except: Device?) =
        vpns.values.filter { it.session.account == a && it.device != except && live(it) }.map { it.device }.distinct().size

    private fun setPassword(a: Account, password: String) {
        a.salt = ByteArray(16).also(random::nextBytes)
        a.pwd = hash(password, a.salt)
    }

    private fun checkPassword(a: Account, password: String) = MessageDigest.isEqual(hash(password, a.salt), a.pwd)

    private fun hash(password: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    private fun email(c: Call, registration: Boolean): String {
        val email = c.str("email").lowercase()
        if (!Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(email)) throw invalid("Некорректный email.")
        if (registration && email.substringAfter('@') !in DOMAINS) {
            throw invalid("Регистрация доступна только для почты: ${DOMAINS.joinToString()}.")
        }
        return email
    }

    private fun checkCaptcha(c: Call) {
        val expected = captchas.remove(c.str("captchaId"))
        if (expected == null || c.str("captchaAnswer") != expected.toString()) {
            throw ApiError(400, "InvalidCaptcha", "Неверный ответ на проверочный вопрос.")
        }
    }

    private fun sendCode(purpose: String, email: String, log: Boolean): Reply {
        if (log) {
            val code = "%06d".format(random.nextInt(1_000_000))
            codes["$purpose:$email"] = code to Instant.now().plus(CODE_TTL)
            loggedCodes[email] = code
            println("$LOG verification code for $email: $code")
        }
        return ok(mapOf("email" to email, "expiresInSeconds" to CODE_TTL.seconds, "resendCooldownSeconds" to 60))
    }

    private fun checkCode(purpose: String, email: String, c: Call) {
        val code = c.str("verificationCode")
        val (expected, until) = codes["$purpose:$email"] ?: (null to Instant.EPOCH)
        if (code != expected || until.isBefore(Instant.now())) {
            throw ApiError(400, "InvalidVerificationCode", "Неверный код подтверждения.")
        }
    }

    // --- devices ---

    private fun bind(c: Call): Reply {
        val s = session(c)
        val deviceId = c.str("deviceId")
        val name = c.str("displayName")
        val spki = decode(c.str("devicePublicKey"))
        if (c.str("algorithm") != "ECDSA_P256_SHA256" || hex(MessageDigest.getInstance("SHA-256").digest(spki)) != deviceId) {
            throw proofInvalid()
        }
        verifyProof(spki, deviceId, DeviceSigningPayload.PURPOSE_BIND, c)
        val a = s.account
        val d = a.devices.find { it.deviceId == deviceId } ?: run {
            if (a.devices.size >= deviceLimit(a)) {
                throw ApiError(403, "DeviceLimitReached", "Достигнут лимит устройств для аккаунта.")
            }
            Device(a, UUID.randomUUID().toString(), deviceId, spki, name).also { a.devices += it }
        }
        d.name = name
        s.device = d
        s.login.deviceName = name
        return ok(mapOf("registeredDeviceId" to d.id, "displayName" to d.name, "isDeviceBound" to true) + deviceSession(d))
    }

    private fun reauth(c: Call): Reply {
        val token = c.str("deviceSessionToken")
        val d = accounts.values.flatMap { it.devices }.find { it.token == token && it.tokenExpires.isAfter(Instant.now()) }
            ?: throw ApiError(401, "DeviceSessionInvalid", "Сессия устройства недействительна. Войдите снова.")
        if (c.str("deviceId") != d.deviceId) throw proofInvalid()
        verifyProof(d.spki, d.deviceId, DeviceSigningPayload.PURPOSE_REAUTH, c)
        val s = signIn(d.account, "device", d)
        return ok(loginResult(s) + deviceSession(d) + ("registeredDeviceId" to d.id))
    }

    private fun deviceSession(d: Device): Map<String, Any?> {
        d.token = token()
        d.tokenExpires = Instant.now().plus(DEVICE_SESSION_TTL)
        d.lastSeen = Instant.now()
        return mapOf("deviceSessionToken" to d.token, "deviceSessionExpiresUtc" to iso(d.tokenExpires))
    }

    /** SHA256withECDSA over DeviceSigningPayload rebuilt from the request; fresh issuedAtUtc, unused nonce. */
    private fun verifyProof(spki: ByteArray, deviceId: String, purpose: String, c: Call) {
        val nonce = c.str("requestNonce")
        val clientVersion = c.str("clientVersion")
        val issuedRaw = c.str("issuedAtUtc")
        val signature = c.str("deviceSignature")
        val issued = runCatching { OffsetDateTime.parse(issuedRaw).toInstant() }.getOrNull() ?: throw proofInvalid()
        if (Duration.between(issued, Instant.now()).abs() > CLOCK_SKEW || nonce in nonces) throw proofInvalid()
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)))
                update(DeviceSigningPayload.build(deviceId, purpose, nonce, clientVersion, issued))
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        if (!verified) throw proofInvalid()
        nonces += nonce
    }

    // --- VPN sessions ---

    private fun acquire(c: Call): Reply {
        val s = session(c)
        val a = s.account
        val countryId = c.str("countryId")
        val deviceId = c.str("deviceId")
        val spki = decode(c.str("devicePublicKey"))
        val d = a.devices.find { it.deviceId == deviceId && it.spki.contentEquals(spki) } ?: throw proofInvalid()
        verifyProof(d.spki, deviceId, countryId, c)
        if (COUNTRIES.none { it["countryId"] == countryId.uppercase() && it["availability"] == "enabled" }) {
            throw ApiError(409, "COUNTRY_UNAVAILABLE", "Страна недоступна.")
        }
        if (vpnDevices(a, except = d) >= vpnLimit(a)) {
            throw ApiError(409, "ACTIVE_VPN_LIMIT", "Достигнут лимит активных VPN-подключений.")
        }
        vpns.values.filter { it.device == d }.forEach { it.released = true }
        val v = Vpn(
            UUID.randomUUID().toString(),
            UUID.randomUUID().toString(),
            token(),
            s,
            d,
            countryId.uppercase(),
            Instant.now().plus(SESSION_TTL),
        )
        vpns[v.id] = v
        d.lastSeen = Instant.now()
        return ok(
            mapOf(
                "sessionId" to v.id,
                "countryId" to v.countryId,
                "expiresAtUtc" to iso(v.expires),
                "gatewaySessionId" to v.gatewaySessionId,
                "gatewayToken" to v.token,
                "gateway" to GATEWAY,
            ),
        )
    }

    // --- helpers ---

    private fun country(id: String, name: String, country: String, countryId: String, availability: String, sort: Int) =
        mapOf(
            "id" to id,
            "name" to name,
            "country" to country,
            "countryId" to countryId,
            "availability" to availability,
            "sortOrder" to sort,
            "type" to "gateway",
        )

    private fun json(value: Any): ByteArray = json.toJson(value).toByteArray()

    private fun ok(value: Any) = Reply(200, json(value))

    private fun iso(t: Instant) = t.truncatedTo(ChronoUnit.SECONDS).toString()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun connectionCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..4).joinToString("-") { (1..4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") }
    }

    private fun decode(base64: String): ByteArray =
        runCatching { Base64.getDecoder().decode(base64) }.getOrElse { throw proofInvalid() }

    private fun invalid(message: String) = ApiError(400, "ValidationFailed", message)

    private fun notFound(message: String) = ApiError(404, "NotFound", message)

    private fun emailExists() = ApiError(409, "EmailAlreadyExists", "Аккаунт с этой почтой уже существует.")

    private fun proofInvalid() = ApiError(400, "DeviceProofInvalid", "Подпись устройства не прошла проверку.")
}

/** Runs the stand-in alone (exec:java with the test classpath) until the process is stopped. */
fun main() {
    LocustApiStandIn.start()
    println("[LOCUST API stand-in] serving https://vpn-api.example; Ctrl+C stops it")
    Thread.currentThread().join()
}
