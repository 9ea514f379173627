/*
 * Keeps at most one ready ad in InterstitialHolder. loadNext clears the held ad, creates the
 * shared loader on first use and requests a new ad; the callback stores the ad on success or sets
 * null on failure. Callers show the held ad and then call loadNext from their dismiss callbacks.
 */
package app.solvomex.ipchanger.proxymaster.ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** Loads an interstitial into InterstitialHolder; a failed load leaves it null. */
class InterstitialLoader {
    fun load(activity: Activity) {
        InterstitialAd.load(activity, AD_UNIT_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                InterstitialHolder.interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                InterstitialHolder.interstitialAd = null
            }
        })
    }

    companion object {
        const val AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
        private var instance: InterstitialLoader? = null

        fun getInstance() = instance

        fun setInstance(loader: InterstitialLoader) {
            instance = loader
        }

        /** Drops the used ad and loads the next. */
        fun loadNext(activity: Activity) {
            // Clearing first means a shown ad cannot be shown again while the next load is in
            // flight; the holder stays null until onAdLoaded.
            InterstitialHolder.interstitialAd = null
            if (instance == null) instance = InterstitialLoader()
            instance!!.load(activity)
        }
    }
}
