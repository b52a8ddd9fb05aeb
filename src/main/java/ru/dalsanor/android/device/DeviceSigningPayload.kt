/*
 * Builds the exact byte string a device signs: a version line, then five trimmed name=value fields
 * in fixed order, each ending in a newline, encoded as UTF-8. Any change to order, names or
 * separators changes the signed bytes.
 */
package ru.dalsanor.android.device

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

/** Builds the canonical LOCUST.DEVICE.SIGN payload: a version line followed by `name=value` lines. */
object DeviceSigningPayload {

    const val VERSION: String = "LOCUST.DEVICE.SIGN.V1"

    const val PURPOSE_BIND: String = "DEVICE-BIND"
    const val PURPOSE_REAUTH: String = "DEVICE-REAUTH"

    /**
     * Seven fixed fraction digits truncate to 100-ns steps and always print, so a whole second
     * shows ".0000000"; a zero offset prints "+00:00" rather than "Z".
     */
    private val DOTNET_ROUNDTRIP_OFFSET_ZERO: DateTimeFormatter =
        DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 7, 7, true)
            .appendOffset("+HH:MM", "+00:00")
            .toFormatter()
            .withZone(ZoneOffset.UTC)

    /** Formats in UTC with seven fractional digits and a `+00:00` offset, like the .NET round-trip format. */
    fun formatIssuedAtUtc(issuedAtUtc: Instant): String =
        DOTNET_ROUNDTRIP_OFFSET_ZERO.format(issuedAtUtc)

    fun build(
        deviceId: String,
        countryId: String,
        requestNonce: String,
        clientVersion: String,
        issuedAtUtc: Instant,
    ): ByteArray {
        val issued = formatIssuedAtUtc(issuedAtUtc)

        val sb = StringBuilder()
        sb.append(VERSION).append('\n')
        appendField(sb, "deviceId", deviceId)
        appendField(sb, "countryId", countryId)
        appendField(sb, "requestNonce", requestNonce)
        appendField(sb, "clientVersion", clientVersion)
        appendField(sb, "issuedAtUtc", issued)

        return sb.toString().toByteArray(StandardCharsets.UTF_8)
    }

    private fun appendField(
        sb: StringBuilder,
        name: String,
        value: String,
    ) {
        // Values are trimmed first, so whitespace-only input fails the empty check below.
        val safe = value.trim()
        require(safe.isNotEmpty()) { "Signing payload field '$name' is required." }
        // A line break would end the field early and start a stray line in the payload.
        require(!safe.contains('\n') && !safe.contains('\r')) { "Signing payload field '$name' must not contain newlines." }
        sb.append(name).append('=').append(safe).append('\n')
    }
}
