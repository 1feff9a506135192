/*
 * Encrypts and decrypts one stored entry in two nested AES/CBC layers: an outer one under the
 * master key and an inner one whose key and IV come from the entry key. deriveHash computes
 * SHA-256 over the salt plus the entry key. That hash sets the file name and the inner IV, so a
 * given salt and key always map to the same file. Encryption and decryption must get the same
 * salt, entry key and secret, or the inner layer cannot be undone.
 */
package app.config

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.Key
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
 Two-layer file encryption: an outer layer with the master key and an inner
 layer with an AES key derived from the entry's salted hash.
 */
internal class FileCipher(private val masterSecret: Key, val salt: ByteArray, private val baseDir: File){
    companion object {
        fun openDecryptStream(fileCipher: FileCipher, fileKey: String, secret: ByteArray = "".toByteArray()): CipherInputStream{
            return try {
                val iv = ByteArray(16)
                val fileInputStream = FileInputStream(fileCipher.fileFor(fileCipher.deriveHash(fileKey)))
                // The first 16 bytes of the file are the plain master IV written by
                // openEncryptStream, and the master layer decrypts only what follows them.
                fileInputStream.read(iv)
                val masterCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                masterCipher.init(Cipher.DECRYPT_MODE, fileCipher.masterSecret, IvParameterSpec(iv))
                // First strip off the master-cipher layer.
                val masterStream = CipherInputStream(fileInputStream, masterCipher)

                // Then strip off the second rotating-cipher layer.
                val rotationKey = MessageDigest.getInstance("SHA-256").digest(secret + fileCipher.deriveHash(fileKey))
                // SHA-256 gives 32 bytes, so the inner layer uses a 256-bit AES key.
                val rotatingKeyToDecrypt = SecretKeySpec(rotationKey, 0, rotationKey.size, "AES")

                val rotatingCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                rotatingCipher.init(Cipher.DECRYPT_MODE, rotatingKeyToDecrypt, IvParameterSpec(fileCipher.deriveIv(fileKey)))

                // Finally, return something that'll produce unencrypted bytes as we read its input stream.
                CipherInputStream(masterStream, rotatingCipher)

            } catch (reason: Exception){
                // Any failure, including a missing file, is rethrown as IllegalStateException
                // carrying only the cause's text.
                throw IllegalStateException(reason.toString())
            }
        }

        fun openEncryptStream(fileCipher: FileCipher, fileKey: String, secret: ByteArray = "".toByteArray()): CipherOutputStream{
            return try {
                val masterCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                // No IV is passed, so the cipher picks its own, which is read back through
                // masterCipher.iv below.
                masterCipher.init(Cipher.ENCRYPT_MODE, fileCipher.masterSecret)
                val fileOutputStream = FileOutputStream(fileCipher.fileFor(fileCipher.deriveHash(fileKey)).apply {
                    if (!this.exists())
                        this.createNewFile()
                })
                // The IV is written unencrypted before the cipher stream wraps the file, so that
                // decryption can read it first.
                fileOutputStream.write(masterCipher.iv)
                val masterOutputStream = CipherOutputStream(fileOutputStream, masterCipher)

                val rotationKey = MessageDigest.getInstance("SHA-256").digest(secret + fileCipher.deriveHash(fileKey))
                val rotatingKeyToEncrypt = SecretKeySpec(rotationKey, 0, rotationKey.size, "AES")

                val rotatingCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                rotatingCipher.init(Cipher.ENCRYPT_MODE, rotatingKeyToEncrypt, IvParameterSpec(fileCipher.deriveIv(fileKey)))

                // Written bytes pass through the inner cipher first and then the master cipher,
                // the reverse of the decrypt order.
                CipherOutputStream(masterOutputStream, rotatingCipher)

            } catch (reason: Exception){
                throw IllegalStateException(reason.toString())
            }
        }
    }


    fun deriveHash(key: String): ByteArray{
        val shaDigest = MessageDigest.getInstance("SHA-256")
        return shaDigest.digest(salt + key.toByteArray())
    }

    fun fileFor(hash: ByteArray): File{
        // Two lowercase hex digits per byte turn the 32-byte hash into a 64-character file name.
        return File(baseDir, hash.joinToString("") { "%02x".format(it) })
    }

    fun deriveIv(key: String): ByteArray{
        return deriveHash(key).sliceArray(0..15) // Return the first 16 bytes of the key's salted hash.
    }
}
