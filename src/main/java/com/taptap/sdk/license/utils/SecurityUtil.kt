package com.taptap.sdk.license.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

internal object SecurityUtil {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    fun verifyPurchase(base64PublicKey: String?, signedData: String?, signature: String?): Boolean {
        // Any null or empty input fails here before the key is parsed, so later steps always see
        // non-empty strings.
        if (signedData.isNullOrEmpty() || base64PublicKey.isNullOrEmpty() || signature.isNullOrEmpty()) {
            return false
        }
        // A malformed key is not caught here. InvalidKeySpecException arrives as
        // IllegalArgumentException, and a bad Base64 key also throws IllegalArgumentException from
        // Base64.decode. Both reach the caller.
        val key = generatePublicKey(base64PublicKey)
        return verify(key, signedData, signature)
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @return a public key
     */
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey: ByteArray = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IllegalArgumentException(e)
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key
     * @param signedData signed data
     * @param signature signature of the data
     * @return true if the data and signature match
     */
    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {

        val signatureBytes: ByteArray
        try {
            // Android's Base64 throws IllegalArgumentException on malformed input, and that is
            // reported as an invalid signature rather than thrown.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            return false
        }
        try {
            val signer = Signature.getInstance(SIGNATURE_ALGORITHM)
            signer.initVerify(publicKey)
            // toByteArray() encodes as UTF-8, so the signature must cover the UTF-8 bytes of this
            // exact string.
            signer.update(signedData.toByteArray())
            if (!signer.verify(signatureBytes)) {
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
        return true
    }
}
