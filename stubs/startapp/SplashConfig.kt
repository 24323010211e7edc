// Stand-in for the StartApp ad SDK's splash settings, which no registry serves.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { GLOOMY }

    // No splash is ever shown, so the theme is not kept
    fun setTheme(theme: Theme): SplashConfig = this

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
