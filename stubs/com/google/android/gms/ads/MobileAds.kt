// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. No ad is fetched or drawn; every load succeeds at once, and each load and show is logged
// under the tag "Ads" with its ad unit id.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

private const val TAG = "Ads"

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        Log.i(TAG, "initialized")
        listener()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i(TAG, "banner loaded")
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Loads synchronously and calls onAdLoaded before returning; the real SDK fetches the ad over
     * the network and reports later.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
        Log.i(TAG, "interstitial $adUnitId loaded")
        adListener?.onAdLoaded()
    }

    fun show() {
        isLoaded = false
        Log.i(TAG, "interstitial $adUnitId shown")
        adListener?.onAdClosed()
    }
}
