package app.solvomex.ipchanger.proxymaster

import app.solvomex.ipchanger.proxymaster.ads.InterstitialLoader
import com.google.android.gms.ads.FullScreenContentCallback

/** After the interstitial shown before the location list: opens the list and loads the next ad. */
class LocationAdCallback(private val activity: MainActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.showLocationList()
        InterstitialLoader.loadNext(activity)
    }
}
