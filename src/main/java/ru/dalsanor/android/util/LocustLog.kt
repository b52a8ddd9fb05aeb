/*
 * Writes info, warning and error lines under one shared tag. Name and detail are joined with "; "
 * only when detail is non-blank. Any RuntimeException thrown by the Android logger is swallowed,
 * so a call never fails.
 */
package ru.dalsanor.android.util

import android.util.Log

/**
 * Диагностика этапов подключения; сбои самого логирования подавляются.
 */
object LocustLog {
    private const val TAG = "DalsaNor"

    fun stage(name: String, detail: String? = null) {
        try {
            if (detail.isNullOrBlank()) {
                Log.i(TAG, name)
            } else {
                Log.i(TAG, "$name; $detail")
            }
        } catch (e: RuntimeException) {
        }
    }

    fun warn(name: String, detail: String? = null) {
        try {
            if (detail.isNullOrBlank()) {
                Log.w(TAG, name)
            } else {
                Log.w(TAG, "$name; $detail")
            }
        } catch (e: RuntimeException) {
        }
    }

    fun error(name: String, detail: String? = null, throwable: Throwable? = null) {
        try {
            // A null, empty or whitespace-only detail logs the name alone. When a throwable is
            // given, it is passed on so its stack trace goes to the log.
            val msg = if (detail.isNullOrBlank()) name else "$name; $detail"
            if (throwable != null) {
                Log.e(TAG, msg, throwable)
            } else {
                Log.e(TAG, msg)
            }
        } catch (e: RuntimeException) {
        }
    }
}
