/*
 * Drives MainActivity from tests on Robolectric's main looper. until idles the looper, checks the
 * condition, and sleeps 20 ms between tries, failing with IllegalStateException after 60 s. open
 * fires a drawer item's action and then runs what it queued.
 */
package host

import android.os.Looper
import ch.papers.alvenor.MainActivity
import com.alvenor.authenticator.R
import com.google.android.material.navigation.NavigationView
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until done holds, for 60 s at most. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Chooses a drawer entry through MainActivity's handler. */
fun MainActivity.open(item: Int) {
    findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
    shadowOf(Looper.getMainLooper()).idle()
}
