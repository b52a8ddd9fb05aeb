/*
 * Turns a JSON update manifest into an AndroidUpdateManifest, or throws AndroidUpdateException
 * with a Russian message for the first rule it breaks. parse decodes into the all-nullable Dto and
 * normalizes each field by trimming it, lowercasing the hash and defaulting missing numbers. It
 * then validates the fields in a fixed order, so that order decides which message the caller sees.
 * The package URL must be HTTPS, point to a listed host and end in ".apk", and the size must stay
 * under the byte cap. isNewer and rejectDowngrade compare version codes on their own and share no
 * state with parse.
 */
package ru.dalsanor.android.updates

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URI
import java.util.Locale

object AndroidUpdateManifestParser {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val versionNameRegex = Regex("""^\d+\.\d+\.\d+$""")
    private val shaRegex = Regex("""^[0-9a-fA-F]{64}$""")

    @Throws(AndroidUpdateException::class)
    fun parse(json: String): AndroidUpdateManifest {
        if (json.isBlank()) {
            throw AndroidUpdateException("Пустой манифест обновления.")
        }

        // Any Moshi failure, such as malformed JSON or a string where a number is expected,
        // becomes one generic error. A result of null, as for the JSON literal null, gets a
        // separate message.
        val dto = try {
            moshi.adapter(Dto::class.java).fromJson(json)
        } catch (exception: Exception) {
            throw AndroidUpdateException("Некорректный JSON манифеста обновления.")
        } ?: throw AndroidUpdateException("Некорректный манифест обновления.")

        val versionName = dto.versionName?.trim().orEmpty()
        // A missing code or size becomes -1, so the range checks below reject it and no separate
        // null check is needed.
        val versionCode = dto.versionCode ?: -1
        val packageUrlRaw = dto.packageUrl?.trim().orEmpty()
        // shaRegex accepts either case, but lowercasing with Locale.US means the returned hash is
        // always lowercase hex.
        val sha256 = dto.sha256?.trim()?.lowercase(Locale.US).orEmpty()
        val size = dto.size ?: -1L
        val releaseNotes = dto.releaseNotes?.trim().orEmpty()
        val mandatory = dto.mandatory == true

        if (!versionNameRegex.matches(versionName)) {
            throw AndroidUpdateException("Некорректная versionName в манифесте.")
        }
        if (versionCode < 1) {
            throw AndroidUpdateException("Некорректный versionCode в манифесте.")
        }

        // An empty string still parses here, as an empty relative URI. It is then rejected by the
        // HTTPS check, because its scheme is null and the nullable equals returns false.
        val packageUri = try {
            URI(packageUrlRaw)
        } catch (exception: Exception) {
            throw AndroidUpdateException("Некорректный URL пакета обновления.")
        }

        if (!packageUri.scheme.equals("https", ignoreCase = true)) {
            throw AndroidUpdateException("Пакет обновления должен загружаться только по HTTPS.")
        }
        val host = packageUri.host
        // A URI without a host, or one whose host does not match an allowed name ignoring case, is
        // refused.
        if (host.isNullOrBlank() || allowedHosts.none { host.equals(it, ignoreCase = true) }) {
            throw AndroidUpdateException("Недопустимый сервер обновлений.")
        }
        if (!shaRegex.matches(sha256)) {
            throw AndroidUpdateException("Некорректный SHA-256 в манифесте.")
        }
        // The limit is 512 × 1024 × 1024 = 536,870,912 bytes, and the accepted range is 1 through
        // that value inclusive.
        if (size < 1L || size > MAX_PACKAGE_BYTES) {
            throw AndroidUpdateException("Некорректный размер пакета обновления.")
        }
        // The check runs on the whole raw string, so ".../app.apk?v=2" fails because of its query.
        if (!packageUrlRaw.lowercase(Locale.US).endsWith(".apk")) {
            throw AndroidUpdateException("Пакет обновления должен быть APK.")
        }

        // toASCIIString percent-encodes any non-ASCII characters in the URL.
        return AndroidUpdateManifest(
            versionName = versionName,
            versionCode = versionCode,
            packageUrl = packageUri.toASCIIString(),
            sha256 = sha256,
            size = size,
            releaseNotes = releaseNotes,
            mandatory = mandatory
        )
    }

    /**
     * Equal codes do not count as newer.
     */
    fun isNewer(availableCode: Int, currentCode: Int): Boolean = availableCode > currentCode

    /**
     * Rejects only a real version rollback; equal version codes are not rejected.
     */
    @Throws(AndroidUpdateException::class)
    fun rejectDowngrade(availableCode: Int, currentCode: Int) {
        if (availableCode < currentCode) {
            throw AndroidUpdateException("Откат версии запрещён.")
        }
    }

    private val allowedHosts = setOf("vpn-service.example", "vpn-service-test.example")
    private const val MAX_PACKAGE_BYTES = 512L * 1024 * 1024

    /**
     * Every field is nullable with a null default, so a missing key decodes to null and the checks
     * in parse report it.
     */
    private data class Dto(
        @Json(name = "versionName") val versionName: String? = null,
        @Json(name = "versionCode") val versionCode: Int? = null,
        @Json(name = "packageUrl") val packageUrl: String? = null,
        @Json(name = "sha256") val sha256: String? = null,
        @Json(name = "size") val size: Long? = null,
        @Json(name = "releaseNotes") val releaseNotes: String? = null,
        @Json(name = "mandatory") val mandatory: Boolean? = null
    )
}
