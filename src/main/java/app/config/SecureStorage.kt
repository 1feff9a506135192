package app.config

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Encrypted key/value storage backed by files. It initializes a key in the Android Keystore and
 * uses it, together with keys derived per entry, to encrypt data in a directory under the
 * context's private storage.
 *
 * The only way to retrieve a value is with its key.  There is no way to list all values in the
 * storage; file names are salted hashes of the keys.
 *
 * @property context The context through which filesystem-level operations will be performed.
 * @property storageAlias The alias used to identify the cryptographic key in Android's KeyStore,
 * and the name of the storage directory.
 */
class SecureStorage(private val context: Context, private val storageAlias: String){
    /**
     * Keys in this store belong to the app and are never exported; load(null) below only opens it.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore")
    private val storageDir = File(context.getDir("secure_storage", Context.MODE_PRIVATE), storageAlias)
    /**
     * Once the salt file exists, this is always the same 32 bytes. Entry file names and inner keys
     * depend on it, so losing the file leaves existing entries unreachable.
     */
    private val salt = ByteArray(32)
    private val secretKey: SecretKey

    init {
        storageDir.mkdirs()
        keyStore.load(null)

        /*
        Create and store a master key if this is our first time here.
         */
        if (!keyStore.containsAlias(storageAlias)) {
            val parameterSpec = KeyGenParameterSpec.Builder(
                storageAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setDigests(KeyProperties.DIGEST_SHA512)
                .setRandomizedEncryptionRequired(true)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)

            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGen.init(parameterSpec.build())
            keyGen.generateKey()
        }

        // Keystore entries created here have no password, so null is passed.
        secretKey = keyStore.getKey(storageAlias, null) as SecretKey

        /*
        Fetch or generate a salt so the IVs and hashes in
        use by this SecureStorage instance are unique.
         */
        storageDir.mkdirs()
        // Both branches end by reading the file back, so a first run and later runs load the salt
        // the same way.
        val saltFile = File(storageDir, "salt")
        if (!saltFile.exists()){
            SecureRandom().nextBytes(salt)
            val fos = FileOutputStream(saltFile)
            fos.write(salt)
            fos.close()
        }
        val fis = FileInputStream(saltFile)
        fis.read(salt)
        fis.close()
    }

    /**
     * @param fileKey The key in this storage under which the data to read is located
     * @param defaultValue What to return if the key is not found in this storage
     *
     * @return The raw string content (or default value) of whatever's at [fileKey].
     */
    fun readString(fileKey: String, defaultValue: String): String{
        val fc = FileCipher(secretKey, salt, storageDir)

        /*
        Nothing has been stored under this key yet, so return the default.
         */
        if (!FileCipher(secretKey, salt, storageDir).run { fileFor(deriveHash(fileKey)) }.exists())
            // Only a missing file gives defaultValue. A file that fails to decrypt returns an
            // empty string instead.
            return defaultValue

        // Decrypt the stored file and read it as text.
        return try {
            FileCipher.openDecryptStream(fc, fileKey).bufferedReader().use { it.readText() }
        } catch (e: Exception){
            e.toString()
            ""
        }
    }

    /**
     * @param fileKey The key under which the data is to be written
     * @param fileData The data to write
     *
     * @return True on success, false on failure.
     */
    fun writeString(fileKey: String, fileData: String): Boolean{
        return try {
            // Closing the outer stream flushes the final padded blocks through both ciphers to
            // disk. Without close, the file would be cut short and fail to decrypt.
            val stream = FileCipher.openEncryptStream(FileCipher(secretKey, salt, storageDir), fileKey)
            stream.apply {
                write(fileData.toByteArray())
                flush()
                close()
            }
            true
        } catch (e: Exception){
            e.toString()
            false
        }
    }

    /**
     * The list is stored as a JSON array string under the key.
     */
    inline fun <reified T> writeList(key: String, fileData: List<T>): Boolean{
        val jackson = ObjectMapper()
            return writeString(key, jackson.writeValueAsString(fileData))
    }

    /**
     * A missing key makes readString return "", which Jackson rejects as empty input, so this
     * returns defaultValue. Any parse or type failure does the same.
     */
    inline fun <reified T>readList(key: String, defaultValue: List<T>, tClass: Class<T>): List<T>{
        val jackson = ObjectMapper()
        val typeReference = jackson.typeFactory.constructCollectionType(ArrayList::class.java, tClass)

        return try {
            jackson.readValue(readString(key, ""), typeReference)
        } catch (e: Exception){
            defaultValue
        }
    }
}
