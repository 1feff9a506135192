/*
 * Decrypts the named asset into app files under the same name, then counts down the latch for
 * waiting threads.
 */
package app.auth.prompt

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

class ClientKeyTask(private val keyName: String, service: ExecutorService, private val latch: CountDownLatch): Runnable {

    override fun run() {
        FileUtils.decryptAssetToFiles(keyName, "", keyName)
        latch.countDown()
    }
}
