/*
 * Copies bundled assets into the app's files directory, either byte for byte or decrypted through
 * a cipher built from the license signature bytes. Both copy methods build the target as filesDir
 * + "/" + path + destinationAssetName, so path must end with a separator for the file to land
 * inside the directory they create. For example, path "krb/" and name "krb5.conf" give
 * filesDir/krb/krb5.conf, while path "krb" gives filesDir/krbkrb5.conf. Each copy creates the
 * directory, deletes any old file, streams in 1024-byte chunks and returns the target path, or an
 * empty string on FileNotFoundException. A recursive helper removes a file or a whole directory
 * tree.
 */
package app.auth.prompt

import app.config.CipherUtils
import ch.papers.alvenor.MainApplication
import ch.papers.alvenor.utils.KerberosConfig
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import javax.crypto.CipherInputStream

class FileUtils {
    companion object {
        /**
         * Children are deleted before their parent because File.delete only removes empty
         * directories. The boolean results of delete are ignored, so failures go unreported.
         */
        fun deleteRecursively(fileOrDirectory: File) {
            if (fileOrDirectory.isDirectory) {
                for (child in fileOrDirectory.listFiles()) {
                    deleteRecursively(child)
                }
            }
            fileOrDirectory.delete()
        }

        //region copyAssetToFiles
        fun copyAssetToFiles(
            assetName: String,
            path: String,
            destinationAssetName: String
        ): String {
            // Only FileNotFoundException maps to the empty-string result. Other IOExceptions from
            // reading or writing propagate to the caller.
            return try {
                // A missing asset throws FileNotFoundException here, before any directory is
                // created or any file is deleted.
                val inputStream: InputStream = KerberosConfig.context.getAssets().open(assetName)

                File(
                    String.format(
                        "%s/%s",
                        KerberosConfig.context.getFilesDir().getAbsolutePath(),
                        path
                    )
                ).mkdirs()
                File(KerberosConfig.context.getFilesDir().getAbsolutePath() + "/" + path + destinationAssetName).delete();
                File(
                    String.format(
                        "%s/%s%s",
                        KerberosConfig.context.getFilesDir().getAbsolutePath(),
                        path,
                        destinationAssetName
                    )
                ).delete();

                val outputStream = FileOutputStream(
                    String.format(
                        "%s/%s%s",
                        KerberosConfig.context.getFilesDir().getAbsolutePath(),
                        path,
                        destinationAssetName
                    )
                )
                val buf = ByteArray(1024)
                var len: Int = 0
                // read returns -1 at end of stream, and the > 0 test stops the loop there. For
                // example, a 2500-byte asset is written as chunks of 1024, 1024 and 452 bytes.
                while (inputStream.read(buf).also { len = it } > 0) {
                    outputStream.write(buf, 0, len)
                }
                inputStream.close();
                outputStream.flush()
                outputStream.close()

                // The returned path is built from the same format as the one the output stream was
                // opened on.
                String.format(
                    "%s/%s%s",
                    KerberosConfig.context.getFilesDir().getAbsolutePath(),
                    path,
                    destinationAssetName
                )
            } catch(e: FileNotFoundException) {
                    ""
            }
        }

		/**
		 * Follows the same steps as copyAssetToFiles, but the asset bytes pass through a
		 * 32768-byte buffered stream and a decrypting CipherInputStream before they are written.
		 */
		fun decryptAssetToFiles(
            assetName: String,
            path: String,
            destinationAssetName: String
        ): String {
            return try {
                val assetStream = KerberosConfig.context.getAssets().open(assetName)
                // If createCbcDecryptCipher returns null, the !! below throws a
                // NullPointerException, which the FileNotFoundException catch does not handle.
                val cipher = CipherUtils.createCbcDecryptCipher(MainApplication.license.license.signatureBytes())
                var IS: InputStream = CipherInputStream(BufferedInputStream(assetStream, 32768), cipher!!)

                File(
                    String.format(
                        "%s/%s",
                        KerberosConfig.context.getFilesDir().getAbsolutePath(),
                        path
                    )
                ).mkdirs()

                File(
                    String.format(
                        "%s/%s%s",
                        KerberosConfig.context.getFilesDir().getAbsolutePath(),
                        path,
                        destinationAssetName
                    )
                ).delete()

                val outputStream = FileOutputStream(
                    String.format(
                        "%s/%s%s",
                        KerberosConfig.context.getFilesDir().getAbsolutePath(),
                        path,
                        destinationAssetName
                    )
                )
                val buf = ByteArray(1024)
                var len: Int = 0
                while (IS.read(buf).also { len = it } > 0) {
                    outputStream.write(buf, 0, len)
                }
                IS.close()
                outputStream.flush()
                outputStream.close()

                String.format(
                    "%s/%s%s",
                    KerberosConfig.context.getFilesDir().getAbsolutePath(),
                    path,
                    destinationAssetName
                )
            } catch(e: FileNotFoundException) {
                    ""
            }
        }
    }
}
