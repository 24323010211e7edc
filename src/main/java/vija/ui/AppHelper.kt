/*
 * Loads a remote JSON list of themes on a single background executor, caches it in the app's cache
 * directory and publishes the parsed entries into items on the main thread. execute downloads only
 * when isNetOn reports a connection and otherwise falls back to the cached file. It reads launcher
 * values from the "daik" field and entries from the "themes" array, then calls layout.onDone on
 * the main thread. Entries for this app's own package only update appDownloads and appRating, and
 * installed packages are dropped through checkPackage. cancel shuts the executor down, and the
 * next execute creates a new one. readFlags separately decides, from stored timestamps, whether a
 * prompt may show.
 */
package vija.ui

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

object AppHelper {

    /**
     * Adapter reads this list on the main thread, and execute only replaces its contents inside a
     * mainThread task.
     */
    internal val items: MutableList<App> = mutableListOf()
    private var thread = Executors.newSingleThreadExecutor()
    private val mainThread = MainThreadExecutor()
    /**
     * Image height shared by horizontal Adapter holders; 0 means no holder has measured it yet.
     */
    internal var moreHeight: Int = 0
    /**
     * These defaults stay in place unless the feed has an entry with this app's package name.
     */
    internal var appDownloads: Int = 500
    internal var appRating: Float = 4.8f
    internal var launcherPackage = ""
    internal var launcherClass = ""

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }


    // True when a theme was applied after the last popup and enough time has passed since the last rating prompt and popup
    internal fun readFlags(ac: Activity): Boolean {
        val prefs = ac.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE)
        val applied = prefs.getLong(THEME_APPLY_MILLIS, 0L)
        val rated = prefs.getLong(RATE_MILLIS, 0L)
        val popup = prefs.getLong(POPUP_TIME, 0L)
        val rateCount = prefs.getInt(RATE_COUNT, 0)
        return if (applied>popup) {
            // With rateCount 4 the wait is 4 * 5 * 3600000 = 72000000 ms (20 h); with 3 or fewer
            // it is 900000 ms (15 min). Nothing stored makes applied and popup both 0, so the
            // result is false.
            val rateWait = if (rateCount>3) (rateCount * 5 * 3600000L) else 900000L
            if (System.currentTimeMillis() - rated<=rateWait) false else {
                // The last popup must also be more than 300000 ms (5 min) old.
                System.currentTimeMillis() - popup > 300000L
            }
        } else false
    }

    fun execute(context: Context, layout: AppLayout){
        val file = File(context.cacheDir, "daik.temp")
        // After cancel the old executor rejects work, so a fresh one is made before submitting.
        if (thread.isShutdown) thread = Executors.newSingleThreadExecutor()
        thread.submit {
            var txt: String = if (isNetOn(context))
                // Any download error becomes an empty string, which sends control to the cache
                // fallback below.
                try { URL(System.getProperty("daik.url", "http://203.0.113.10/daik.json")).readText() } catch (e: Exception) { e.printStackTrace(); "" }
            else ""
            // Fall back to the cached copy when nothing was downloaded, otherwise refresh the cache
            try {
                if (txt.isEmpty()) {
                    if (file.exists()) txt = file.readText()
                } else file.writeText(txt)
            } catch (e: Exception){ e.printStackTrace() }
            // If neither the download nor the cache gave text, nothing is parsed and onDone later
            // receives false.
            if (txt.isNotEmpty()){
                val itemsTemp = arrayListOf<App>()
                try {
                    val json = JSONObject(txt)
                    try {
                        // Base64 value of the form "<launcherPackage>~<launcherClass>"
                        val daik = String(Base64.decode(json.getString("daik"), Base64.DEFAULT))
                        // Only text with exactly one "~" yields two parts. Otherwise the previous
                        // launcher values stay. Decode errors or a missing key are caught so the
                        // themes still parse.
                        if (daik.contains("~")){
                            val split = daik.split("~")
                            if (split.size==2){
                                launcherPackage = split[0]
                                launcherClass = split[1]
                            }
                        }
                    } catch (e: Exception){ e.printStackTrace() }
                    try {
                        val myPackage = context.packageName
                        val jsonArray = json.getJSONArray("themes")
                        var i = 0
                        val length = jsonArray.length()
                        while (i < length) {
                            try {
                                val item = jsonArray.getJSONObject(i)
                                val name = item.optString("name", "")
                                val packageName = item.optString("packageName", "")
                                val thumb = item.optString("urlThumb", "")
                                val downloads = item.optInt("downloads", 500)
                                val rating = item.optDouble("rating", 4.8)
                                // optLong gives 0 when "time" is missing, so such entries sort
                                // last.
                                val time = item.optLong("time")
                                val theme = App(name, packageName, thumb, downloads, rating.toFloat(), time)
                                if (theme.packageName==myPackage) {
                                    appDownloads = theme.downloads
                                    appRating = theme.rating
                                } else {
                                    // Themes already installed on the device are not listed.
                                    if (!checkPackage(context, theme.packageName)){
                                        itemsTemp.add(theme)
                                    }
                                }
                            } catch (e: JSONException) { e.printStackTrace() }
                            i++
                        }
                        // The adapter reads items on the main thread, so they are swapped there
                        if (itemsTemp.isNotEmpty()) mainThread.execute {
                            items.clear()
                            items.addAll(itemsTemp)
                            if (items.size > 1) items.sortByDescending { it.time }
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                } catch (e: Exception) { e.printStackTrace() }
            }
            // Posted after the list swap to the same main-thread handler, so it runs once items is
            // updated. Its flag only says whether text was obtained, so it is true even when
            // parsing failed.
            mainThread.execute {
                layout.onDone(txt.isNotEmpty())
            }
        }
    }

    internal fun isNetOn(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm == null) {
                false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val cap = cm.getNetworkCapabilities(cm.activeNetwork)
                if (cap == null) {
                    false
                } else cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || cap.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )
            } else {
                val info = cm.activeNetworkInfo
                (info != null && info.isConnected)
            }
        } catch (e: Exception) {
            false
        }
    }

    fun cancel(){
        // shutdown stops new submissions but lets an already submitted download finish and post
        // its results.
        if (!thread.isTerminated) thread.shutdown()
    }

    // True when the given package is installed
    fun checkPackage(context: Context, pack: String): Boolean {
        return try {
            // Any exception, such as the package not being found, is reported as not installed.
            context.packageManager.getPackageInfo(pack, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Keys in the "apps" preferences file that readFlags reads.
     */
    const val THEME_APPLY_MILLIS = "a"
    const val RATE_MILLIS = "r"
    const val POPUP_TIME = "t"
    const val RATE_COUNT = "c"
    const val Application_Preferences = "apps"

}
