// Stand-in for the StartApp ad SDK's entry points, which no registry serves. No ad service is
// rebuilt: nothing is set up, and no splash or interstitial ad is ever shown.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    fun init(activity: Activity, appId: String, returnAds: Boolean) {}
}

object StartAppAd {
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig) {}

    fun showAd(context: Context) {}
}
