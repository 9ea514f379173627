/*
 * Checks on Robolectric that each action gated by an interstitial uses the held ad, that the
 * dismiss path loads a fresh ad, and that the right dialog follows: the location list, the
 * connected dialog and, after the disconnect is confirmed, the disconnected dialog.
 */
package app.solvomex.ipchanger.proxymaster

import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.solvomex.ipchanger.proxymaster.ads.InterstitialHolder
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {
    /** The ad held now is shown and dismissed, the next one is held, and the dialog shows. */
    private fun showsTheAdThen(action: () -> Unit): Dialog {
        val ad = InterstitialHolder.interstitialAd!!
        action()
        // Runs the main looper's pending work, so the follow-up dialog and the next load complete
        // before the checks.
        idle()
        assertNotNull(InterstitialHolder.interstitialAd)
        // A different instance shows that loadNext ran, rather than the old ad being kept.
        assertNotSame(ad, InterstitialHolder.interstitialAd)
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    @Test
    fun theLocationListOpensAfterTheAd() {
        val activity = launch(ads = true)
        assertNotNull(showsTheAdThen { activity.click(R.id.imageView7) }.view(R.id.rv))
    }

    @Test
    fun connectAndDisconnectShowTheirDialogsAfterTheAd() {
        val activity = launch(ads = true)
        val connected = showsTheAdThen { connect(activity) }
        assertNotNull(connected.view(R.id.connection_county_name))
        activity.click(R.id.img_stts)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        val disconnected = showsTheAdThen { ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertNotNull(disconnected.view(R.id.country_image_connected))
    }
}
