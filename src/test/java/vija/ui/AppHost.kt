package vija.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host that scripts/start.sh runs: Android's place is taken by Robolectric. It starts
 * MainActivity against the feed at the daik.url property, waits for the feed, prints what the
 * screen shows and writes a screenshot to the screenshot property's path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val moreApps = activity.findViewById<View>(R.id.more_apps)
        // The strip leaves INVISIBLE when the feed is done; then the thumbnails get time to arrive
        var wait = 300
        while (moreApps.visibility == View.INVISIBLE && wait-- > 0) pause()
        repeat(40) { pause() }
        val items = activity.findViewById<RecyclerView>(R.id.items)
        val names = (0 until items.childCount).map { items.getChildAt(it).findViewById<TextView>(R.id.tx).text }
        println("rating: " + activity.findViewById<TextView>(R.id.app_rt).text)
        println("downloads: " + activity.findViewById<TextView>(R.id.app_dl).text)
        println("more themes: " + names.joinToString(", "))
        println("launcher: " + AppHelper.launcherPackage + " / " + AppHelper.launcherClass)
        println("previews: " + activity.findViewById<RecyclerView>(R.id.view_pager).adapter!!.itemCount)
        println("banner slot: " + if (activity.findViewById<View>(R.id.banner).visibility == View.VISIBLE) "shown" else "hidden")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    private fun pause() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
