package vija.ui

// One theme of the feed: name, package, thumbnail address, downloads, rating and release time
data class App(val t: String, val p: String, val u: String, val d: Int, val r: Float, val time: Long)
