/*
 * Supplies the list of VPN channels, preferring a catalog fetched over HTTP and falling back to a
 * caller-supplied list when the fetch fails or when it is called on the main thread. A successful
 * fetch is cached in a volatile field and reused until refreshBlocking or invalidate clears it.
 * Failed fetches are not cached, so the next call off the main thread tries the network again. The
 * JSON body is decoded into PublicServerDto rows and turned into VpnChannel values by
 * parsePublicCatalogJson. The selected country id lives in SharedPreferences and is checked
 * against the current list whenever it is read.
 */
package ru.dalsanor.android.channels

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.dalsanor.android.util.LocustLog

/**
 * Taking prefs, the fallback and the main-thread check as parameters lets callers replace Looper
 * and asset access, for example in tests.
 */
class HybridChannelCatalog(
    private val prefs: SharedPreferences,
    private val apiBaseUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build(),
    private val fallbackList: () -> List<VpnChannel>,
    private val isMainThread: () -> Boolean = { Looper.getMainLooper() == Looper.myLooper() },
) {
    // Opens the PREFS file in private mode and reads AssetChannelCatalog(context) each time the
    // fallback lambda is invoked.
    constructor(
        context: Context,
        apiBaseUrl: String,
        httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build(),
    ) : this(
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        apiBaseUrl = apiBaseUrl,
        httpClient = httpClient,
        fallbackList = { AssetChannelCatalog(context).list() },
    )

    // Holds only a successfully fetched list, never the fallback; Volatile makes a list written by
    // an IO thread visible to the main thread.
    @Volatile
    private var remote: List<VpnChannel>? = null

    // A cached list wins. On the main thread the fallback is returned without network and without
    // caching. Otherwise the call blocks on the HTTP request.
    fun list(): List<VpnChannel> {
        remote?.let { return it }
        if (isMainThread()) {
            LocustLog.warn(
                "CATALOG_REMOTE_SKIP_MAIN_THREAD",
                "host=${safeHost()}; using packaged fallback until IO refresh",
            )
            LocustLog.stage("CATALOG_FALLBACK_USED", "reason=main_thread_guard")
            return fallbackList().also { logFinal(it, fallbackUsed = true) }
        }
        return loadRemoteOrFallback()
    }

    /** Must run off the main thread. */
    fun refreshBlocking(): List<VpnChannel> {
        // Leaves the cache intact on the main thread, so this returns the cached list or the
        // fallback.
        if (isMainThread()) {
            LocustLog.warn("CATALOG_REFRESH_REJECTED_MAIN_THREAD")
            return list()
        }
        // Clearing first means a failed refresh drops the old remote list, and later calls get the
        // fallback or retry.
        remote = null
        return loadRemoteOrFallback()
    }

    /** Ensures remote catalog request ran at least once; never performs network on the main thread. */
    fun ensureRemoteLoadedBlocking(): List<VpnChannel> {
        remote?.let { return it }
        // On the main thread this yields the same result as list(): the fallback, since the cache
        // was already checked.
        if (isMainThread()) return list()
        return loadRemoteOrFallback()
    }

    fun getSelectedCountryId(): String {
        val channels = list()
        val saved = prefs.getString(KEY_SELECTED, null)
        // For example, if "DE" is saved but no selectable channel has countryId "DE", the first
        // selectable channel's countryId is used. If none are selectable, the result is "". Off
        // the main thread, list() may hit the network here.
        if (saved != null && channels.any { it.countryId == saved && it.isSelectable }) return saved
        return channels.firstOrNull { it.isSelectable }?.countryId.orEmpty()
    }

    fun setSelectedCountryId(countryId: String) {
        // Stores any value unchecked and writes asynchronously; validation happens only when the
        // id is read.
        prefs.edit().putString(KEY_SELECTED, countryId).apply()
    }

    fun invalidate() {
        remote = null
    }

    private fun loadRemoteOrFallback(): List<VpnChannel> {
        val loaded = tryLoadRemote()
        if (loaded != null) {
            remote = loaded
            LocustLog.stage("CATALOG_FALLBACK_USED", "false")
            logFinal(loaded, fallbackUsed = false)
            return loaded
        }
        LocustLog.stage("CATALOG_FALLBACK_USED", "true")
        return fallbackList().also { logFinal(it, fallbackUsed = true) }
    }

    private fun logFinal(channels: List<VpnChannel>, fallbackUsed: Boolean) {
        // Empty country ids are logged as "-" so each channel keeps a slot in the comma list.
        val ids = channels.joinToString(",") { it.countryId.ifEmpty { "-" } }
        LocustLog.stage("CATALOG_FINAL_COUNTRY_IDS", "fallback=$fallbackUsed; ids=$ids")
    }

    private fun tryLoadRemote(): List<VpnChannel>? {
        val base = apiBaseUrl.trim().trimEnd('/')
        LocustLog.stage("CATALOG_REMOTE_REQUEST_URL_HOST", safeHost())
        return try {
            val req = Request.Builder()
                .url("$base/api/v1/vpn/servers")
                .get()
                .build()
            // use closes the response on every exit, including the early null returns inside the
            // block.
            httpClient.newCall(req).execute().use { resp ->
                LocustLog.stage("CATALOG_REMOTE_HTTP_STATUS", resp.code.toString())
                if (!resp.isSuccessful) {
                    LocustLog.warn("CATALOG_REMOTE_FAILURE_TYPE", "http_${resp.code}")
                    return null
                }
                // A missing body becomes "", which the parser rejects, leading to the fallback.
                val body = resp.body?.string().orEmpty()
                val parsed = parsePublicCatalogJson(body, adapter) ?: run {
                    LocustLog.warn("CATALOG_REMOTE_FAILURE_TYPE", "empty_or_unparseable")
                    return null
                }
                LocustLog.stage("CATALOG_REMOTE_COUNTRY_COUNT", parsed.size.toString())
                LocustLog.stage("CATALOG_REMOTE_COUNTRY_IDS", parsed.joinToString(",") {
                    it.countryId.ifEmpty { "-" }
                })
                LocustLog.stage("CATALOG_REMOTE_CHANNEL_IDS", parsed.joinToString(",") { it.id })
                parsed
            }
        } catch (e: Exception) {
            LocustLog.warn("CATALOG_REMOTE_FAILURE_TYPE", e.javaClass.simpleName)
            null
        }
    }

    // Only the host is logged, never the full URL. A URI without a host gives "unknown" and an
    // unparsable one gives "invalid".
    private fun safeHost(): String = try {
        URI(apiBaseUrl.trim()).host ?: "unknown"
    } catch (_: Exception) {
        "invalid"
    }

    // Built once per instance and reused by every fetch.
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listType: ParameterizedType = Types.newParameterizedType(
        List::class.java,
        PublicServerDto::class.java,
    )
    private val adapter = moshi.adapter<List<PublicServerDto>>(listType)

    // Every field is nullable with a default, so absent JSON keys decode as null instead of
    // failing.
    internal data class PublicServerDto(
        val id: String? = null,
        val name: String? = null,
        val country: String? = null,
        val countryId: String? = null,
        val availability: String? = null,
        val sortOrder: Int? = null,
        val type: String? = null,
    )

    companion object {
        private const val PREFS = "locust_channels_v1"
        private const val KEY_SELECTED = "selected_country_id"

        // Builds an adapter configured like the instance field, without needing a catalog
        // instance.
        internal fun createDtoAdapter(): JsonAdapter<List<PublicServerDto>> {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val listType = Types.newParameterizedType(
                List::class.java,
                PublicServerDto::class.java,
            )
            return moshi.adapter(listType)
        }

        internal fun parsePublicCatalogJson(
            body: String,
            adapter: JsonAdapter<List<PublicServerDto>>,
        ): List<VpnChannel>? {
            // Malformed JSON, a JSON null and an empty array all become an empty list, which makes
            // the function return null.
            val dtos = try {
                adapter.fromJson(body)
            } catch (_: Exception) {
                null
            } ?: emptyList()
            if (dtos.isEmpty()) return null
            return dtos.mapNotNull { dto ->
                val id = dto.id?.trim().orEmpty()
                // Rows without a non-blank id are dropped. The name falls back to the id, and
                // countryId is trimmed and uppercased, so " de " becomes "DE".
                if (id.isEmpty()) return@mapNotNull null
                val name = dto.name?.trim().orEmpty().ifEmpty { id }
                val country = dto.country?.trim().orEmpty()
                val countryId = dto.countryId?.trim()?.uppercase().orEmpty()
                val availability = ChannelAvailability.fromRaw(dto.availability)
                // A missing sortOrder sorts as 0. sortedBy is stable, so equal keys keep their
                // JSON order, and if every row was dropped, ifEmpty returns null.
                val sort = dto.sortOrder ?: 0
                VpnChannel(
                    id = id,
                    name = name,
                    country = country,
                    countryId = countryId,
                    availability = availability,
                    sortOrder = sort,
                )
            }.sortedBy { it.sortOrder }.ifEmpty { null }
        }
    }
}
