package app.solvomex.ipchanger.proxymaster

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.widget.RatingBar
import androidx.drawerlayout.widget.DrawerLayout
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.navigation.NavigationView
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class DrawerTest : AppTest() {
    /** Lets the drawer's slide run: this host does not draw, so its frames are stepped here. */
    private fun MainActivity.settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        view(R.id.activity_main).computeScroll()
    }

    private fun MainActivity.drawerOpen() = (view(R.id.activity_main) as DrawerLayout).isDrawerOpen(Gravity.START)

    private fun ratingDialogShows() = (ShadowDialog.getLatestDialog() as RatingDialog).isShowing

    @Test
    fun theMenuButtonOpensAndClosesTheDrawer() {
        val activity = launch()
        activity.click(R.id.share_us_tv)
        activity.settle()
        assertTrue(activity.drawerOpen())
        activity.click(R.id.share_us_tv)
        activity.settle()
        assertFalse(activity.drawerOpen())
    }

    @Test
    fun drawerItemsDoTheirJobAndCloseTheDrawer() {
        val activity = launch()
        val menu = (activity.view(R.id.nav_view) as NavigationView).menu
        fun pick(id: Int): Intent? {
            activity.click(R.id.share_us_tv)
            activity.settle()
            menu.performIdentifierAction(id, 0)
            activity.settle()
            assertFalse(activity.drawerOpen())
            return shadowOf(activity).nextStartedActivity
        }
        val share = pick(R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals("Download IP Changer VPN : https://play.google.com/store/apps/details?id=${activity.packageName}",
            share.getStringExtra(Intent.EXTRA_TEXT))
        pick(R.id.nav_rate)
        assertTrue(ratingDialogShows())
        assertEquals(AboutusActivityrushvpn::class.java.name, pick(R.id.nav_about)!!.component!!.className)
        assertEquals(PrivacyPolicyrushvpn::class.java.name, pick(R.id.nav_privacy)!!.component!!.className)
        val mail = pick(R.id.nav_contact_us)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("IP Changer VPN", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val about = Robolectric.buildActivity(AboutusActivityrushvpn::class.java).setup().get()
        assertEquals("IP Changer VPN\nVersion 1.0", about.text(R.id.screen_text))
    }

    @Test
    fun aChosenRatingIsRecorded() {
        launch().click(R.id.rate_us_tv)
        assertTrue(ratingDialogShows())
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar).rating = 5f
        assertEquals(5, PrefsManager(host.app, "app_data", "read").getInt("rate_index"))
    }

    @Test
    fun backClosesTheDrawerElseAsksToExit() {
        val activity = launch()
        activity.click(R.id.share_us_tv)
        activity.settle()
        activity.onBackPressed()
        activity.settle()
        assertFalse(activity.drawerOpen())
        activity.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        exit.click(R.id.cancel_rate)
        assertFalse(exit.isShowing)
        activity.onBackPressed()
        exit.click(R.id.rating)
        assertTrue(ratingDialogShows())
        activity.onBackPressed()
        exit.click(R.id.rate)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(exit.isShowing)
    }

    @Test
    fun updateResultsAreReported() {
        val activity = shadowOf(launch())
        activity.callOnActivityResult(124, -1, null)
        assertEquals("Update success! Result Code: -1", ShadowToast.getTextOfLatestToast())
        activity.callOnActivityResult(124, 0, null)
        assertEquals("Update canceled by user! Result Code: 0", ShadowToast.getTextOfLatestToast())
        activity.callOnActivityResult(124, 1, null)
        assertEquals("Update Failed! Result Code: 1", ShadowToast.getTextOfLatestToast())
    }
}
