package ru.dalsanor.android.session

/** Отказ бэкенда в VPN-сессии; [code] — код ошибки сервера. */
class VpnSessionException(
    val code: String,
    message: String,
) : Exception(message)
