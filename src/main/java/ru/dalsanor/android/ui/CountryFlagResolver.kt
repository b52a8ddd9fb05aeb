/*
 * Checks a country id and maps it to a flag drawable looked up by name at runtime, falling back to
 * a generic flag. resolveAssetKey uses the same check and gives a lowercase code or "fallback".
 */
package ru.dalsanor.android.ui

import android.content.Context
import androidx.annotation.DrawableRes
import java.util.Locale
import ru.dalsanor.android.R

/**
 * Resolves two-letter country codes to flag drawables (`flag_xx`).
 * Returns [R.drawable.flag_fallback] when no dedicated flag exists.
 */
object CountryFlagResolver {
    private const val FALLBACK = "flag_fallback"

    /**
     * Only exactly two letters after trimming pass, so " de " gives "DE", while "D1", "USA" or
     * null give null.
     */
    fun normalizeCountryCode(countryId: String?): String? {
        val cc = countryId?.trim().orEmpty()
        if (cc.length != 2) return null
        if (!cc[0].isLetter() || !cc[1].isLetter()) return null
        return cc.uppercase(Locale.ROOT)
    }

    @DrawableRes
    fun resolveDrawableRes(context: Context, countryId: String?): Int {
        val lower = normalizeCountryCode(countryId)?.lowercase(Locale.ROOT)
        if (lower != null) {
            // getIdentifier returns 0 when no drawable has the name, for example when there is no
            // flag_xx for a valid code.
            val byName = context.resources.getIdentifier(
                "flag_$lower",
                "drawable",
                context.packageName
            )
            if (byName != 0) return byName
        }
        val fallback = context.resources.getIdentifier(
            FALLBACK,
            "drawable",
            context.packageName
        )
        // If the lookup by name fails, the resource id bound at compile time is used instead.
        return if (fallback != 0) fallback else R.drawable.flag_fallback
    }

    /**
     * For example, "us" gives "us", and "xyz" or null gives "fallback".
     */
    fun resolveAssetKey(countryId: String?): String {
        return normalizeCountryCode(countryId)?.lowercase(Locale.ROOT) ?: "fallback"
    }
}
