package vija.ui

// One theme of the feed: name, package, thumbnail address, downloads, rating and release time
data class App(val name: String, val packageName: String, val thumbUrl: String, val downloads: Int, val rating: Float, val time: Long)
