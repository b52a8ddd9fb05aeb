/*
 * Defines an auth failure that carries a Kind, an optional status code and optional backend error
 * text, and turns each Kind into a Russian message for the user.
 */
package ru.dalsanor.android.auth

class LocustAuthException(
    val kind: Kind,
    message: String,
    val statusCode: Int? = null,
    val backendError: String? = null
) : Exception(message) {
    enum class Kind {
        InvalidCredentials,
        InvalidConnectionCode,
        BackendUnavailable,
        Timeout,
        DeviceLimitReached,
        DeviceProofInvalid,
        Unauthorized,
        DeviceSessionInvalid,
        EmailAlreadyExists,
        ParseError,
        Unknown
    }

    /**
     * Some kinds share a message: Unauthorized with DeviceSessionInvalid, and BackendUnavailable
     * with Timeout.
     */
    fun toUserMessageRu(): String =
        when (kind) {
            Kind.InvalidCredentials -> "Неверный email или пароль."
            Kind.InvalidConnectionCode -> "Неверный код подключения."
            Kind.DeviceProofInvalid -> "Не удалось зарегистрировать это устройство."
            Kind.DeviceLimitReached -> "Достигнут лимит устройств для аккаунта."
            Kind.EmailAlreadyExists -> "Аккаунт с этой почтой уже существует."
            Kind.Unauthorized,
            Kind.DeviceSessionInvalid ->
                "Сессия недействительна. Войдите снова."
            Kind.BackendUnavailable,
            Kind.Timeout -> "Не удалось связаться с сервером LOCUST."
            Kind.ParseError -> "Ошибка ответа сервера LOCUST."
            // Only Unknown shows the exception's own message; a null or blank message such as "  "
            // falls back to the generic text.
            Kind.Unknown -> message?.takeIf { it.isNotBlank() } ?: "Ошибка входа LOCUST."
        }
}
