// Stand-in for the StartApp ad SDK's banner, which no registry serves. No ad service is rebuilt:
// every load tells the listener that no ad came.
package com.startapp.sdk.ads.banner

import android.app.Activity
import android.view.View

class Banner(activity: Activity) : View(activity) {
    private var listener: BannerListener? = null

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    fun loadAd() {
        listener?.onFailedToReceiveAd(this)
    }

    fun loadAd(width: Int, height: Int) = loadAd()
}

interface BannerListener {
    fun onReceiveAd(view: View)
    fun onFailedToReceiveAd(view: View)
    fun onImpression(view: View)
    fun onClick(view: View)
}
