package vija.ui

import android.app.Activity
import android.os.Bundle

// The start: the Activity that Android runs; the screen itself is AppLayout
class MainActivity : Activity() {
    private val layout = AppLayout(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout.onCreate(savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        layout.onBackPressed()
    }

    override fun onDestroy() {
        layout.onDestroy()
        super.onDestroy()
    }
}
