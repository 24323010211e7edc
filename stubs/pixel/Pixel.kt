// Stand-in for the Pixel image loader, which no registry serves. It loads an http(s) address, or
// else a path in the app's assets, off the main thread and sets the bitmap on the main thread.
package io.pixel.android

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

object Pixel {
    private lateinit var context: Context
    private val loader = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    fun setContext(context: Context) {
        this.context = context
    }

    fun load(url: String, imageView: ImageView) {
        // A recycled view shows only the image it was last asked for
        imageView.tag = url
        loader.execute {
            val bitmap = try {
                val web = url.startsWith("http://") || url.startsWith("https://")
                (if (web) URL(url).openStream() else context.assets.open(url)).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            main.post { if (imageView.tag == url) imageView.setImageBitmap(bitmap) }
        }
    }
}
