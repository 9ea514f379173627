/*
 * Bridges the ads SDK's initialisation callback to InterstitialLoader.loadNext, which clears any
 * held ad and starts a load tied to the given MainActivity; the reported status is not read.
 */
package app.solvomex.ipchanger.proxymaster

import app.solvomex.ipchanger.proxymaster.ads.InterstitialLoader
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/** Once Mobile Ads has initialised, loads the first interstitial. */
class AdsInitListener(private val activity: MainActivity) : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) = InterstitialLoader.loadNext(activity)
}
