package app.solvomex.ipchanger.proxymaster.ads

import com.google.android.gms.ads.interstitial.InterstitialAd

/** The one interstitial that is loaded and not yet shown, or null. */
object InterstitialHolder {
    var interstitialAd: InterstitialAd? = null
}
