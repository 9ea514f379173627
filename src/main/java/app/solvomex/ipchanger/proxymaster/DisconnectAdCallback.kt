package app.solvomex.ipchanger.proxymaster

import app.solvomex.ipchanger.proxymaster.ads.InterstitialLoader
import com.google.android.gms.ads.FullScreenContentCallback

/** After the interstitial shown on disconnect: shows the disconnected dialog and loads the next ad. */
class DisconnectAdCallback(private val activity: MainActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.showDisconnectedDialog()
        InterstitialLoader.loadNext(activity)
    }
}
