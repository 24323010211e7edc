/*
 * Serves one five-page preview set for both the inline pager and the full-size pager, chosen by
 * the fullscreen flag. Each position loads its screenshot asset through Pixel, and a tap reports
 * the position to AppLayout.toggleFull, which shows or hides the full-size pager at that page.
 */
package vija.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import io.pixel.android.Pixel

class PreAdapter(private val fullscreen: Boolean, private val appLayout: AppLayout) :
    RecyclerView.Adapter<PreAdapter.Companion.RV>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RV =
        RV(fullscreen, LayoutInflater.from(parent.context).inflate(R.layout.prev, parent, false))

    override fun onBindViewHolder(holder: RV, position: Int) {
        // Positions are zero-based while asset names start at 1: position 0 loads
        // "screens/screen_1.webp".
        holder.bind((position + 1).toString())
        holder.itemView.setOnClickListener {
            appLayout.toggleFull(position)
        }
    }

    override fun getItemCount(): Int = 5

    companion object {
        open class RV(fullscreen: Boolean, itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val image: ImageView = itemView.findViewById(R.id.im)
            fun bind(path: String) {
                Pixel.load("screens/screen_$path.webp", imageView = image)
            }

            /**
             * Full-size pages stretch each item to fill the pager; inline items keep the sizes
             * from the layout.
             */
            init {
                if (fullscreen) {
                    itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
    }
}
