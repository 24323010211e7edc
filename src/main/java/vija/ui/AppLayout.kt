/*
 * Builds and drives the main screen of the given Activity. It sets the dark layout, starts the
 * StartApp SDK and its splash, shows a banner, wires the bottom bar, and sets up a strip of items
 * plus two preview pagers. onCreate must run first, because every lazy view lookup below only
 * finds its view after setContentView. AppHelper.execute is started with this instance, and onDone
 * then fills the rating, download count and item strip from AppHelper. The mutable state is the
 * rate-prompt flag, the expanded-list flag and one layout manager that both item adapters share.
 */
package vija.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import io.pixel.android.Pixel

import java.util.Random

class AppLayout(private val act: Activity) {
    /**
     * Two adapters over the same items: the false one backs the horizontal strip and the true one
     * backs the expanded grid; the more button swaps between them.
     */
    private val adapter by lazy { Adapter(false, this) }
    private val adapterV by lazy { Adapter(true, this) }
    /**
     * Loaded from AppHelper.readFlags in onCreate and cleared as soon as the rating prompt is
     * shown, so this instance shows the prompt at most once.
     */
    private var ratePromptDue = false
    /**
     * True while the item list is expanded into a grid with the app content hidden; flipped on
     * each tap of the more button.
     */
    private var moreall = false
    /**
     * These lazy lookups resolve on first use, which must come after setContentView in onCreate;
     * earlier access finds no view.
     */
    private val recyclerView by lazy { act.findViewById<RecyclerView>(R.id.items) }
    private val moreApps by lazy { act.findViewById<ShadowView>(R.id.more_apps) }
    private val viewPager2 by lazy { act.findViewById<ViewPager2>(R.id.view_pager2) }
    private val viewPager by lazy { act.findViewById<RecyclerView>(R.id.view_pager) }
    private val appContent by lazy { act.findViewById<ShadowView>(R.id.app_content) }
    private val more by lazy { act.findViewById<ImageButton>(R.id.btn_more) }
    /**
     * One layout manager is kept and changed in place by the more button (span count and
     * orientation), rather than creating a new one per mode.
     */
    private val horLM by lazy { GridLayoutManager(act, 1, GridLayoutManager.HORIZONTAL, false) }

    fun onCreate(savedInstanceState: Bundle?) {
        Pixel.setContext(act.applicationContext)
        StartAppSDK.init(act, "YOUR_STARTAPP_APP_ID", true)
        act.setContentView(R.layout.layout_dark)

        // The splash is requested before the list and buttons are wired, so it covers the screen
        // while setup continues.
        StartAppAd.showSplash(
                act, savedInstanceState,
                SplashConfig.getDefaultSplashConfig().setTheme(SplashConfig.Theme.GLOOMY))
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = horLM
        recyclerView.adapter = adapter
        // Kept hidden until onDone finds at least one item.
        moreApps.visibility = View.INVISIBLE
        viewPager2.visibility = View.GONE

        loadBottomBar()

        // Read before AppHelper.execute is started at the end of onCreate, so onDone already sees
        // the flag.
        ratePromptDue = AppHelper.readFlags(act)
        loadBanner()
        // Each tap toggles the mode. From the strip: the app content is hidden, the grid gets 3
        // columns in vertical order, adapterV is attached and a close icon is shown. The next tap
        // restores 1 row, horizontal order, the strip adapter and the forward icon.
        more.setOnClickListener {
            if (moreall) {
                appContent.visibility = View.VISIBLE
                horLM.spanCount = 1
                horLM.orientation = GridLayoutManager.HORIZONTAL
                recyclerView.adapter = adapter
                more.setImageResource(R.drawable.ic_forward)
            } else {
                appContent.visibility = View.GONE
                horLM.spanCount = 3
                horLM.orientation = GridLayoutManager.VERTICAL
                recyclerView.adapter = adapterV
                more.setImageResource(R.drawable.ic_close)
            }
            moreall = !moreall
        }
        // The false instance gives inline preview cards and the true instance gives full-size
        // pages in viewPager2. Tapping either calls toggleFull.
        viewPager.adapter = PreAdapter(false, this)
        viewPager2.adapter = PreAdapter(true, this)
        // Started last, after the flag, adapters and views are set up, since the later result path
        // touches all of them.
        AppHelper.execute(act.applicationContext, this)
    }

    private fun loadBanner() {
        // Without a network no banner is created, and the container keeps the visibility set in
        // the layout.
        if (!AppHelper.isNetOn(act.applicationContext)) return
        val layout =
                act.findViewById<FrameLayout>(R.id.banner)
        val banner = Banner(act)
        banner.loadAd()
        layout.removeAllViews()
        layout.addView(banner)
        // The container is shown only when an ad arrives and removed from layout when loading
        // fails.
        banner.setBannerListener(object : BannerListener {
            override fun onReceiveAd(view: View) {
                layout.visibility = View.VISIBLE
            }

            override fun onFailedToReceiveAd(view: View) {
                layout.visibility = View.GONE
            }

            override fun onImpression(view: View) {
            }

            override fun onClick(view: View) {
            }
        })
        val display = act.resources.displayMetrics
        // Scale the 320x50 banner to the full screen width
        val scale = display.widthPixels / 320f
        val adWidth = (320f * scale / display.density).toInt()
        val adHeight = (scale * 50f / display.density).toInt()
        banner.loadAd(adWidth, adHeight)
    }

    /**
     * Every button here that starts an outside activity swallows any exception, so a missing
     * handler makes the tap do nothing. Like opens this app's store page, share sends a plain-text
     * message through a chooser, and delete asks the system to uninstall this package.
     */
    private fun loadBottomBar() {
        act.findViewById<ImageButton>(R.id.b_like)
                .setOnClickListener { openApp(act.packageName) }
        act.findViewById<ImageButton>(R.id.b_share).setOnClickListener {
            try {
                val shareText = "Hey!!\nI've got this special themes to decorate any android phone, you should try it, it's free on Google Play, Download Now https://play.google.com/store/apps/details?id=${act.packageName}"
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                act.startActivity(
                        Intent.createChooser(
                                sendIntent,
                                "Share using..."
                        )
                )
            } catch (ignored: Exception) {
            }
        }
        act.findViewById<Button>(R.id.b_action).setOnClickListener { openApply() }
        act.findViewById<ImageButton>(R.id.b_policy).setOnClickListener {
            try {
                act.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://policy.example/privacy")
                        )
                )
            } catch (ignored: Exception) {
            }
        }
        act.findViewById<ImageButton>(R.id.b_delete).setOnClickListener {
            try {
                act.startActivity(
                        Intent(
                                Intent.ACTION_DELETE,
                                Uri.parse("package:${act.packageName}")
                        )
                )
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Three outcomes. If no launcher package is known, a dialog is shown: online it only informs,
     * offline it offers Reload, which reruns AppHelper.execute. If the launcher is installed, or
     * on Android 11 and later, its class is started with this app's package as an extra. Otherwise
     * the user is offered its store page.
     */
    fun openApply() {
        if (AppHelper.launcherPackage.isBlank()) {
            if (AppHelper.isNetOn(act)) {
                AlertDialog.Builder(act)
                        .setTitle("Oops!!It seems there an error has occurred")
                        .setMessage("We can't find an supported launcher installed on your smartphone\nTry again later")
                        .setPositiveButton("Ok", null)
                        .create()
                        .show()
            } else {
                AlertDialog.Builder(act)
                        .setTitle("Oops!!It seems there an error has occurred")
                        .setMessage("We're unable to find an supported launcher installed on your smartphone\nPlease connect to the Internet for at least once and retry")
                        .setPositiveButton(
                                "Reload"
                        ) { _, _ ->
                            AppHelper.execute(act.applicationContext, this)
                        }
                        .setNegativeButton(
                                "Cancel",
                                null
                        )
                        .create()
                        .show()
            }
        } else if (AppHelper.checkPackage(act, AppHelper.launcherPackage) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            try {
                act.startActivity(
                        Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClassName(
                                AppHelper.launcherPackage,
                                AppHelper.launcherClass
                        ).putExtra(
                                "package",
                                act.packageName
                        )
                )
                // Written only after startActivity returns without throwing, so only started
                // launches are recorded.
                val prefs = act.getSharedPreferences(AppHelper.Application_Preferences, Context.MODE_PRIVATE)
                prefs.edit().putLong(AppHelper.THEME_APPLY_MILLIS, System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                AlertDialog.Builder(act)
                        .setTitle("We can not find supported Launcher(ad) in phone")
                        .setMessage("Oh,You don't seem to have suitable Launcher app installed in your device\nWill you install this same launcher,if so can we redirect you to the Play store?")
                        .setPositiveButton("Yes") { _, _ -> openApp(AppHelper.launcherPackage) }
                        .setNegativeButton("No", null)
                        .create()
                        .show()
            }
        else AlertDialog.Builder(act)
                .setTitle("We can not find supported Launcher(ad) in phone")
                .setMessage("Oh,You don't seem to have suitable Launcher app installed in your device\nWill you install this same launcher,if so can we redirect you to the Play store?")
                .setPositiveButton("Yes") { _, _ -> openApp(AppHelper.launcherPackage) }
                .setNegativeButton("No", null)
                .create()
                .show()
    }

    /**
     * The first tap shows the full-size pager at the tapped page. A later tap hides it as
     * INVISIBLE, while onBackPressed hides it as GONE.
     */
    internal fun toggleFull(position: Int) {
        if (viewPager2.visibility != View.VISIBLE) {
            viewPager2.visibility = View.VISIBLE
            viewPager2.currentItem = position
        } else viewPager2.visibility = View.INVISIBLE
    }

    /**
     * Passes teardown to AppHelper.cancel.
     */
    fun onDestroy() {
        AppHelper.cancel()
    }

    private fun showUserPromptForRate() {
        ratePromptDue = false
        // POPUP_TIME records when the prompt was last shown.
        val prefs = act.getSharedPreferences(AppHelper.Application_Preferences, Context.MODE_PRIVATE)
        prefs.edit().putLong(AppHelper.POPUP_TIME, System.currentTimeMillis()).apply()
        AlertDialog.Builder(act)
                .setTitle("How much do you rate out of 5 stars?")
                .setMessage("If you think that this theme deserves a your ratings,\nPlease provide us the time to rate this theme with your encouraging words,Thanks:)")
                .setPositiveButton("Rate") { _, _ -> rateFromPopup() }
                .setNegativeButton(
                        "Not Now",
                        null
                ).create()
                .show()
    }

    /**
     * RATE_COUNT starts from 0 if absent, so the first rating stores 1. RATE_MILLIS gets the
     * current time, and then the store page of this app opens.
     */
    private fun rateFromPopup() {
        val prefs = act.getSharedPreferences(AppHelper.Application_Preferences, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(AppHelper.RATE_MILLIS, System.currentTimeMillis())
            .putInt(
                AppHelper.RATE_COUNT,
                prefs.getInt(AppHelper.RATE_COUNT, 0) + 1
            )
            .apply()
        openApp(act.packageName)
    }

    /**
     * Tries the market scheme first and falls back to the web store page when no app takes it. The
     * fallback call is not wrapped in a try.
     */
    internal fun openApp(packageName: String) {
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            act.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
            )
        }
    }

    /**
     * The flag is cleared before the prompt, so later onDone calls never show it again. The strip
     * adapter is refreshed only when it will be shown. A load that ends after the activity is
     * destroyed shows no prompt, as a dialog can't be added to a destroyed activity.
     */
    fun onDone(success: Boolean) {
        if (success && ratePromptDue && !act.isDestroyed) {
            ratePromptDue = false; showUserPromptForRate()
        }
        // Both values come from AppHelper after the load. A download count of 1000 is shown as
        // "1000+".
        act.findViewById<TextView>(R.id.app_rt).text = AppHelper.appRating.toString()
        act.findViewById<TextView>(R.id.app_dl).text = AppHelper.appDownloads.toString() + "+"
        // The strip adapter is refreshed only in the non-empty case, when the strip becomes
        // visible.
        moreApps.visibility = if (AppHelper.items.isEmpty()) View.GONE
        else {
            adapter.notifyDataSetChanged()
            View.VISIBLE
        }
    }

    /**
     * Back first closes an open full-size preview instead of leaving. nextInt(4) yields 0 to 3, so
     * the ad is shown on about one close in four.
     */
    fun onBackPressed() {
        if (viewPager2.visibility == View.VISIBLE) {
            viewPager2.visibility = View.GONE
            if (Random().nextInt(4) == 2) StartAppAd.showAd(act)
            return
        }
        // On API 21 and later the activity finishes with its exit transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) act.finishAfterTransition()
        else act.finish()
    }
}
