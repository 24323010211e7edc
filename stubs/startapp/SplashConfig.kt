// Stand-in for the StartApp ad SDK's splash settings, which no registry serves.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { GLOOMY }

    private var theme: Theme? = null

    fun setTheme(theme: Theme): SplashConfig = apply { this.theme = theme }

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
