/*
 * Robolectric tests that run MainActivity against a local HTTP server, which serves a JSON feed
 * built by theme() and feed(). Before each test the server starts on a free port, the daik.url
 * property is pointed at it, and AppHelper's shared state is reset. start() builds the activity
 * and waits until more_apps stops being INVISIBLE, which the tests treat as the feed having
 * loaded. waitFor and press advance the main looper so that background work and dialog clicks take
 * effect. The tests then check views, AppHelper fields, the cache file, the "apps" preferences and
 * the intents that were started.
 */
package vija.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppLayoutTest {
    private val app = RuntimeEnvironment.getApplication()
    private val own = app.packageName
    /**
     * The tests read the keys a, r, t and c here, and readFlagsRules writes them directly.
     */
    private val prefs = app.getSharedPreferences("apps", Context.MODE_PRIVATE)
    /**
     * The feed cache file: after a good download it holds exactly the served text, and it is read
     * back when offline or when the download fails.
     */
    private val cache = File(app.cacheDir, "daik.temp")
    private lateinit var server: HttpServer
    /**
     * Body returned for /daik.json; tests replace it before start(). The times 300, 200 and 100
     * give the expected order Ocean, Wood, Sun, and the tests expect Own (the app's own package)
     * and Installed to be left out.
     */
    private var served = feed("com.example.launcher~com.example.launcher.Apply",
        theme("Own", own, 0, 1000, 4.5), theme("Sun", "com.example.sun", 100),
        theme("Ocean", "com.example.ocean", 300), theme("Wood", "com.example.wood", 200),
        theme("Installed", "com.example.installed", 400))

    init {
        // Registers com.example.installed with the shadow package manager, so the feed's Installed
        // theme counts as installed on this device.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })
    }

    @Before
    fun serveFeed() {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/daik.json") { ex ->
            val body = served.toByteArray()
            // An empty body is answered with status 500, so setting served to "" simulates a
            // failed download.
            ex.sendResponseHeaders(if (body.isEmpty()) 500 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("daik.url", "http://127.0.0.1:${server.address.port}/daik.json")
        // AppHelper is an object whose fields outlive a single test, so they are reset here. The
        // values 500 and 4.8 differ from the Own theme's 1000 and 4.5, which shows the displayed
        // figures came from the feed.
        AppHelper.items.clear()
        AppHelper.launcherPackage = ""
        AppHelper.launcherClass = ""
        AppHelper.appDownloads = 500
        AppHelper.appRating = 4.8f
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun startShowsFeedNewestFirstWithoutInstalledOrOwnTheme() {
        val a = start().get()
        for (id in listOf(R.id.app_content, R.id.view_pager, R.id.b_action, R.id.banner, R.id.b_like, R.id.b_share, R.id.b_policy, R.id.b_delete, R.id.view_pager2))
            assertNotNull(a.findViewById(id))
        // The result has three entries: Installed and Own are dropped, and the rest are sorted by
        // time in descending order.
        assertEquals(listOf("Ocean", "Wood", "Sun"), AppHelper.items.map { it.name })
        assertEquals(listOf("Ocean", "Wood", "Sun"), itemNames(a))
        assertEquals("4.5", a.findViewById<TextView>(R.id.app_rt).text.toString())
        // The Own theme's 1000 downloads are expected to appear as "1000+".
        assertEquals("1000+", a.findViewById<TextView>(R.id.app_dl).text.toString())
        assertEquals("com.example.launcher", AppHelper.launcherPackage)
        assertEquals("com.example.launcher.Apply", AppHelper.launcherClass)
        assertEquals(served, cache.readText())
        // The Banner stub reports a failure on every load, and the slot is expected to be hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.banner).visibility)
    }

    @Test
    fun offlineUsesCacheAndReloadFetchesOnceOnline() {
        // This cached feed has no daik key, so no launcher is known after loading from it.
        cache.writeText(feed(null, theme("Cached", "com.example.cached", 1)))
        setNetwork(false)
        val a = start().get()
        assertEquals(listOf("Cached"), AppHelper.items.map { it.name })
        // With no launcher known and no network, the action dialog offers Reload rather than Ok,
        // which is what applyWithoutLauncherOnlineShowsError expects.
        a.findViewById<View>(R.id.b_action).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Reload", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        setNetwork(true)
        press(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // A rating of 4.5 exists only in the served feed, so reaching it shows that Reload fetched
        // from the server.
        waitFor { a.findViewById<TextView>(R.id.app_rt).text == "4.5" }
        assertEquals("com.example.launcher", AppHelper.launcherPackage)
        assertEquals("Ocean", AppHelper.items[0].name)
    }

    @Test
    fun failedDownloadFallsBackToCache() {
        cache.writeText(feed(null, theme("Cached", "com.example.cached", 1)))
        served = ""
        start()
        assertEquals(listOf("Cached"), AppHelper.items.map { it.name })
    }

    @Test
    fun daikWithoutTildeLeavesLauncherUnknownAndBadEntryIsSkipped() {
        // This daik value decodes to text with no "~", and the "bad" entry is a string rather than
        // an object; it is skipped while Good is kept.
        served = """{"daik":"${Base64.getEncoder().encodeToString("no.launcher".toByteArray())}",
            "themes":["bad", ${theme("Good", "com.example.good", 1)}]}"""
        start()
        assertEquals("", AppHelper.launcherPackage)
        assertEquals(listOf("Good"), AppHelper.items.map { it.name })
    }

    @Test
    fun moreThemesItemOpensItsStorePage() {
        val a = start().get()
        // Child 0 is the newest theme, Ocean, whose store page is expected to open.
        a.findViewById<RecyclerView>(R.id.items).getChildAt(0).performClick()
        assertView(a, "market://details?id=com.example.ocean")
    }

    @Test
    fun moreButtonSwapsStripAndGrid() {
        val a = start().get()
        val items = a.findViewById<RecyclerView>(R.id.items)
        val strip = items.adapter
        val more = a.findViewById<ImageButton>(R.id.btn_more)
        more.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.app_content).visibility)
        assertEquals(3, (items.layoutManager as GridLayoutManager).spanCount)
        assertEquals(RecyclerView.VERTICAL, (items.layoutManager as GridLayoutManager).orientation)
        assertTrue(items.adapter !== strip)
        assertEquals(R.drawable.ic_close, shadowOf(more.drawable).createdFromResId)
        more.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.app_content).visibility)
        assertEquals(1, (items.layoutManager as GridLayoutManager).spanCount)
        assertTrue(items.adapter === strip)
        assertEquals(R.drawable.ic_forward, shadowOf(more.drawable).createdFromResId)
    }

    @Test
    fun previewTapTogglesPagerAndBackClosesItFirst() {
        val a = start().get()
        val pager = a.findViewById<ViewPager2>(R.id.view_pager2)
        // Child 1 is the second preview, so the pager is expected to open at index 1. The third
        // tap reopens the pager so that the first back press closes it without finishing and the
        // second back press finishes.
        val preview = a.findViewById<RecyclerView>(R.id.view_pager).getChildAt(1)
        preview.performClick()
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(1, pager.currentItem)
        preview.performClick()
        assertFalse(pager.visibility == View.VISIBLE)
        preview.performClick()
        a.onBackPressed()
        assertEquals(View.GONE, pager.visibility)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun applyHandsThemeToKnownLauncher() {
        // The default feed's daik value is split at "~" into the launcher's package and class. The
        // intent passes the app's own package as the "package" extra, and key "a" records the
        // apply time.
        val a = start().get()
        a.findViewById<View>(R.id.b_action).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals("com.example.launcher", intent.component!!.packageName)
        assertEquals("com.example.launcher.Apply", intent.component!!.className)
        assertEquals(own, intent.getStringExtra("package"))
        assertTrue(prefs.getLong("a", 0) > 0)
    }

    @Test
    fun applyWithoutLauncherOnlineShowsError() {
        served = feed(null, theme("Sun", "com.example.sun", 1))
        val a = start().get()
        a.findViewById<View>(R.id.b_action).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun applyThatFailsOffersLauncherStorePage() {
        val a = start().get()
        // With checkActivities(true), Robolectric rejects intents that resolve to nothing, so the
        // launcher start fails and "a" stays 0. Turning it off again lets the store-page intent
        // from the dialog go through.
        shadowOf(app).checkActivities(true)
        a.findViewById<View>(R.id.b_action).performClick()
        assertEquals(0L, prefs.getLong("a", 0))
        shadowOf(app).checkActivities(false)
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertView(a, "market://details?id=com.example.launcher")
    }

    @Test
    fun bottomBarStartsStoreSharePolicyAndDelete() {
        val a = start().get()
        a.findViewById<View>(R.id.b_like).performClick()
        assertView(a, "market://details?id=$own")
        a.findViewById<View>(R.id.b_share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=$own"))
        a.findViewById<View>(R.id.b_policy).performClick()
        assertView(a, "https://policy.example/privacy")
        a.findViewById<View>(R.id.b_delete).performClick()
        val delete = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:$own", delete.dataString)
    }

    @Test
    fun ratePromptAfterApplyAndRestartStoresRatingAndOpensStore() {
        // The first run's apply stores "a". After that activity is destroyed, a new start is
        // expected to show the rate dialog, record its time under "t", and, once confirmed, store
        // "r", set "c" to 1 and open the store page.
        val first = start()
        first.get().findViewById<View>(R.id.b_action).performClick()
        first.pause().stop().destroy()
        val a = start().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(prefs.getLong("t", 0) > 0)
        press(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(prefs.getLong("r", 0) > 0)
        assertEquals(1, prefs.getInt("c", 0))
        assertView(a, "market://details?id=$own")
    }

    @Test
    fun readFlagsRules() {
        // readFlags only needs an Activity as a Context here, so the activity is built but not set
        // up.
        val a = Robolectric.buildActivity(Activity::class.java).get()
        val now = System.currentTimeMillis()
        val hour = 3600000L
        fun flags(applied: Long, rated: Long, popup: Long, count: Int): Boolean {
            // commit() writes synchronously, so readFlags sees the new values straight away.
            prefs.edit().putLong("a", applied).putLong("r", rated).putLong("t", popup).putInt("c", count).commit()
            return AppHelper.readFlags(a)
        }
        // Worked cases: a popup half an hour ago, a rating 10 minutes ago, or a popup 2 minutes
        // ago each give false. With a count of 4, a rating 19 hours ago gives false and 21 hours
        // ago gives true. An apply just now with nothing else stored gives true.
        assertFalse(flags(now - hour, 0, now - hour / 2, 0))
        assertFalse(flags(now, now - 10 * 60000, 0, 0))
        assertFalse(flags(now, now - 19 * hour, 0, 4))
        assertTrue(flags(now, now - 21 * hour, 0, 4))
        assertFalse(flags(now, 0, now - 2 * 60000, 0))
        assertTrue(flags(now, 0, 0, 0))
    }

    @Test
    fun startingAgainAfterBackLoadsFeed() {
        val first = start()
        first.get().onBackPressed()
        first.pause().stop().destroy()
        // Clearing items makes the assertion prove that the second start loaded the feed again
        // instead of keeping the earlier list.
        AppHelper.items.clear()
        start()
        assertEquals("Ocean", AppHelper.items[0].name)
    }

    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val moreApps = controller.get().findViewById<View>(R.id.more_apps)
        waitFor { moreApps.visibility != View.INVISIBLE }
        return controller
    }

    /**
     * Runs up to 250 rounds, each sleeping 20 ms of real time so background threads can run and
     * then advancing the looper by 20 ms. If the condition never holds it returns without failing
     * and leaves the assertions to report. The final idle runs work that was posted late.
     */
    private fun waitFor(done: () -> Boolean) {
        var tries = 250
        while (!done() && tries-- > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun press(button: View) {
        button.performClick()
        // Runs the work the click posted to the main looper, such as the dialog's button handler.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setNetwork(on: Boolean) =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(on)

    private fun itemNames(a: Activity): List<String> {
        val items = a.findViewById<RecyclerView>(R.id.items)
        return (0 until items.childCount).map { items.getChildAt(it).findViewById<TextView>(R.id.tx).text.toString() }
    }

    private fun assertView(a: Activity, uri: String) {
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.dataString)
    }

    /**
     * The thumbnail address is empty, and downloads and rating default to 500 and 4.0 unless a
     * test overrides them.
     */
    private fun theme(name: String, pkg: String, time: Long, downloads: Int = 500, rating: Double = 4.0) =
        """{"name":"$name","packageName":"$pkg","urlThumb":"","downloads":$downloads,"rating":$rating,"time":$time}"""

    private fun feed(launcher: String?, vararg themes: String): String {
        // A null launcher leaves out the daik key entirely; otherwise the "package~class" text is
        // Base64-encoded.
        val daik = launcher?.let { "\"daik\":\"${Base64.getEncoder().encodeToString(it.toByteArray())}\"," } ?: ""
        return "{$daik\"themes\":[${themes.joinToString(",")}]}"
    }
}
