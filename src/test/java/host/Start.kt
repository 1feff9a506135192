/*
 * A JUnit test that builds MainActivity through its lifecycle under Robolectric on a 360×640 dp
 * xhdpi screen, then lets queued work settle. It prints the title and the text of every visible,
 * non-blank TextView in depth-first order, and renders the decor view into a PNG with native
 * graphics.
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ch.papers.alvenor.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): shows MainActivity under Robolectric, prints what the screen shows, saves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The real sleep gives work on other threads time to post to the main looper; idle then
        // runs what is queued there.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.title}")
        show(activity.window.decorView)
        val root = activity.window.decorView
        // At xhdpi (2x), 360×640 dp gives a bitmap of about 720×1280 px; the decor view must be
        // laid out, because createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start.png")
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
