package vija.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

// A container that casts a shadow around its background
class ShadowView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        elevation = 6 * resources.displayMetrics.density
    }
}
