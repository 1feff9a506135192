/*
 * Handles symmetric encryption of locally stored values. getKey creates or fetches one AES key in
 * the AndroidKeyStore, and the create*Cipher methods bind that key to AES/GCM. encryptPayload and
 * decryptPayload turn strings into Base64 ciphertext and back. createCbcDecryptCipher instead
 * takes its key as bytes, which hexToBytes can produce from hex.
 */
package app.config

import android.annotation.TargetApi
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import org.apache.commons.codec.binary.Base64
import com.google.common.io.BaseEncoding
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The AndroidKeyStore key parameters used here need API 23; the annotation only silences lint, so
 * callers must still check the level.
 */
@TargetApi(23)
class CipherUtils {
    @TargetApi(23)
    companion object {

        var zeroBytes = ByteArray(16)
        private val transformation = "AES/GCM/NoPadding"

        /**
         * Constructs a new Cipher using the key stored in the KeyStore which
         * can be used to correctly decrypt data from this class.
         *
         * @return The generated Cipher
         */
        fun createDecryptCipher(): Cipher {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, ByteArray(12)))
            return cipher
        }

        /**
         * Constructs a new Cipher using the key stored in the KeyStore which
         * can be used to correctly encrypt data to be used in this class.
         *
         * @return The generated Cipher
         */
        fun createEncryptCipher(): Cipher {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), GCMParameterSpec(128, ByteArray(12)))
            return cipher
        }

        /**
         * Retrieves the Key from the KeyStore. If the key does not yet exist,
         * it is generated and stored in the KeyStore.
         */
        @Throws(
            IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
            NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class,
            CertificateException::class
        )
        fun getKey(): Key {
            val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            // An AndroidKeyStore must be loaded before use; the null parameter reads no file.
            keyStore.load(null)
            // The key is created on the first call only and reused afterwards, so values encrypted
            // earlier can still be decrypted.
            if (!keyStore.containsAlias("local_symmetric_key")) {
                val generator: KeyGenerator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val keyGenParamSpec: KeyGenParameterSpec =
                    KeyGenParameterSpec.Builder(
                        "local_symmetric_key", KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false).build()
                generator.init(keyGenParamSpec)
                generator.generateKey()
            }
            return keyStore.getKey("local_symmetric_key", null)
        }

        fun createCbcDecryptCipher(encodedKey: ByteArray): Cipher {
            // The whole encodedKey is used as the key, so it must be 16, 24 or 32 bytes long or
            // init throws InvalidKeyException.
            val secretKeySpec = SecretKeySpec(encodedKey, 0, encodedKey.size, "AES")
            // The "BC" provider must be registered, or getInstance throws NoSuchProviderException.
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(ByteArray(16)))
            return cipher
        }

        fun encryptPayload(payload: String, cipher: Cipher): String {
            val encrypted = cipher.doFinal(payload.toByteArray())
            // Uses Guava's standard padded Base64 alphabet, which decodeBase64 in decryptPayload
            // reads back.
            return BaseEncoding.base64().encode(encrypted)
        }

        fun decryptPayload(encryptedPayload: String, cipher: Cipher): String {
            // A blank input returns "" without calling the cipher.
            if (encryptedPayload.isBlank()) {
                return ""
            }
            val decoded = Base64.decodeBase64(encryptedPayload)
            return String(cipher.doFinal(decoded))
        }

        fun hexToBytes(hexString: String): ByteArray {
            return try {
                // toByteArray is two's complement, so "ff" becomes [0x00, 0xff] and the sign byte
                // is dropped below, leaving [0xff]. Leading zero bytes of the input are lost too:
                // "00ff" also gives [0xff], and "0" gives an empty array.
                val integer = BigInteger(hexString, 16).toByteArray()
                if (integer[0].toInt() == 0x00) {
                    return Arrays.copyOfRange(integer, 1, integer.size)
                }
                return integer
            } catch (e: Exception) {
                byteArrayOf()
            }
        }
    }
}
