/*
 * Formats a byte count for display with Russian units and number format: values under 1024 stay in
 * bytes, larger ones become one-decimal scaled units.
 */
package ru.dalsanor.android.util

import java.util.Locale

/** Человекочитаемый размер в байтах. */
object ByteCountFormatter {

    fun formatRussian(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes Б"
        }
        val units = arrayOf("КБ", "МБ", "ГБ", "ТБ")
        var value = bytes / 1024.0
        var unit = 0
        // The loop stops at ТБ even for larger values. Example: 1572864 bytes gives 1536.0, then
        // 1.5, printed as "1,5 МБ".
        while (value >= 1024.0 && unit < units.lastIndex) {
            value /= 1024.0
            unit++
        }
        return String.format(Locale("ru", "RU"), "%.1f %s", value, units[unit])
    }
}
