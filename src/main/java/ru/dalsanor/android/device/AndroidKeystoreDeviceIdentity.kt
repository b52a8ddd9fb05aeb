/*
 * Keeps one EC P-256 signing key in the Android Keystore under a fixed alias, creating it on first
 * use, and derives a public device identity from it. getOrCreatePublicIdentity opens the keystore,
 * generates the key if absent, then returns a SHA-256 fingerprint of the public key with its
 * Base64 form. signPayloadBase64 calls that method first so the key exists before signing. Both
 * public methods hold one shared lock, so concurrent first calls on one instance do not generate
 * the key twice.
 */
package ru.dalsanor.android.device

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Device identity backed by an EC P-256 (secp256r1) keypair generated in the Android Keystore
 * `AndroidKeyStore` provider; signatures are SHA256withECDSA.
 */
class AndroidKeystoreDeviceIdentity(
    @Suppress("UNUSED_PARAMETER") context: Context,
) {

    data class PublicDeviceIdentity(
        val deviceId: String,
        val publicKeySpkiBase64: String,
        val algorithm: String,
    )

    private val lock = Any()

    fun getOrCreatePublicIdentity(): PublicDeviceIdentity =
        synchronized(lock) {
            /**
             * A KeyStore must be loaded before use; for the Android provider, load(null) just
             * opens it.
             */
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (!ks.containsAlias(KEY_ALIAS)) {
                generateKey()
            }

            val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
            val publicKey = entry.certificate.publicKey as ECPublicKey
            val spki = publicKey.encoded
            /**
             * deviceId is SHA-256 over the DER SubjectPublicKeyInfo bytes, as 64 lowercase hex
             * chars, so it stays fixed as long as the key does.
             */
            val deviceId = sha256HexLower(spki)
            val publicKeyBase64 = Base64.encodeToString(spki, Base64.NO_WRAP)

            PublicDeviceIdentity(deviceId = deviceId, publicKeySpkiBase64 = publicKeyBase64, algorithm = ALGORITHM)
        }

    /** Signs [payload] bytes verbatim (no charset transcoding). */
    fun signPayloadBase64(payload: ByteArray): String {
        require(payload.isNotEmpty()) { "payload must not be empty" }
        // The lock is reentrant, so the nested getOrCreatePublicIdentity call under it does not
        // block.
        synchronized(lock) {
            // Ensure key exists.
            getOrCreatePublicIdentity()

            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val privateKey = (ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry).privateKey

            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(privateKey)
            signer.update(payload)
            // SHA256withECDSA yields a DER-encoded signature, not raw r||s.
            val raw = signer.sign()
            return Base64.encodeToString(raw, Base64.NO_WRAP)
        }
    }

    private fun generateKey() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)

        val spec =
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()

        generator.initialize(spec)
        generator.generateKeyPair()
    }

    private fun sha256HexLower(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // %02x prints a Byte unsigned, so -1 becomes "ff" and each byte is always two chars.
        return digest.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    companion object {
        /**
         * Changing this alias would create a new key on next use and thus a new deviceId.
         */
        private const val KEY_ALIAS = "ru.dalsanor.android.device.identity.v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val ALGORITHM: String = "ECDSA_P256_SHA256"
    }
}
