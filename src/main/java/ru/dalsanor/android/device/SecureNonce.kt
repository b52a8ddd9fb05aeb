package ru.dalsanor.android.device

import java.security.SecureRandom

/** Lowercase hex nonce of at least 16 random bytes from [SecureRandom]. */
object SecureNonce {

    fun create(byteLength: Int = 16): String {
        require(byteLength >= 16) { "Nonce must contain at least 128 bits of entropy." }

        val bytes = ByteArray(byteLength)
        SecureRandom().nextBytes(bytes)

        // The output is always twice byteLength; the default 16 bytes gives 32 hex characters.
        return bytes.joinToString(separator = "") { b ->
            "%02x".format(b)
        }
    }
}
