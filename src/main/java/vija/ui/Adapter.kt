/*
 * Shows the shared AppHelper.items list as thumbnail-and-name cells in a RecyclerView and opens a
 * tapped entry through appLayout.openApp with its package name. onCreateViewHolder picks one of
 * two item layouts by the vertical flag, and the RV holder sizes its image once, when it is built.
 * onBindViewHolder fills the name and loads thumbUrl through Pixel. The item count and contents
 * come straight from AppHelper.items, which AppHelper swaps on the main thread. In horizontal
 * mode, cell size depends on AppHelper.moreHeight, which the first measured holder records.
 */
package vija.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.pixel.android.Pixel

class Adapter(private val vertical: Boolean = false, val appLayout: AppLayout) : RecyclerView.Adapter<Adapter.Companion.RV>() {

    companion object {
        open class RV(itemView: View, vertical: Boolean) : RecyclerView.ViewHolder(itemView) {
            private val image = itemView.findViewById<ImageView>(R.id.im)
            private val text = itemView.findViewById<TextView>(R.id.tx)
            init {
                   // Vertical cells take their size from the screen width, for example 1080 px /
                   // 3.1 = 348 px wide and 348 * 1.2 = 417 px tall.
                   if (vertical) {
                    image.layoutParams.width = (itemView.context.resources.displayMetrics.widthPixels / 3.1f).toInt()
                    image.layoutParams.height = (image.layoutParams.width * 1.2f).toInt()
                } else {
                    // Once a height is known, it is reused with the same 1:1.2 ratio, so a height
                    // of 600 gives a width of 500.
                    if (AppHelper.moreHeight > 0) {
                        image.layoutParams.width = (AppHelper.moreHeight / 1.2f).toInt()
                        image.layoutParams.height = AppHelper.moreHeight
                    } else {
                        // Measure the first laid-out image once and remember its height for later items
                        itemView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
                            override fun onGlobalLayout() {
                                // Removing the listener first means each holder measures only
                                // once. Holders built before the first layout each register a
                                // listener, so the last one to fire sets the stored height.
                                itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                AppHelper.moreHeight = image.height
                            }
                        })

                    }

                }
            }

            fun bind(app: App){
                text.text = app.name
                Pixel.load(app.thumbUrl, imageView = image)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RV {
        val view = if (vertical) LayoutInflater.from(parent.context).inflate(R.layout.itv, parent, false) else LayoutInflater.from(parent.context).inflate(R.layout.it, parent, false)
        return RV(view, vertical)
    }

    override fun onBindViewHolder(holder: RV, position: Int) {
        val dt = AppHelper.items[position]
        holder.bind(dt)
        // The listener is set again on every bind and captures dt rather than the position, so a
        // recycled holder opens the entry it now shows.
        holder.itemView.setOnClickListener {
            appLayout.openApp(dt.packageName)
        }
    }

    override fun getItemCount(): Int {
        return AppHelper.items.size
    }
}
