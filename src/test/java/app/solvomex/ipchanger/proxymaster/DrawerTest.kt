/*
 * Drives the navigation drawer, rating and exit flows on a launched MainActivity, which each test
 * creates lazily on first use. tapMenu toggles the drawer, and settle steps its animation, so
 * drawerOpen reflects the final state. The local pick helper opens the drawer, fires a menu item,
 * checks that the drawer closed and returns the next started activity's Intent. That Intent is
 * null when the item starts no activity.
 */
package app.solvomex.ipchanger.proxymaster

import android.content.Intent
import android.view.Gravity
import android.widget.RatingBar
import androidx.drawerlayout.widget.DrawerLayout
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.navigation.NavigationView
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DrawerTest : AppTest() {
    private val activity by lazy { launch() }

    /** Lets the drawer slide: this host does not draw, so its frames are stepped here. */
    private fun settle() = repeat(50) {
        // Fifty rounds of 20 ms give the slide about a second of clock time; computeScroll
        // advances the DrawerLayout's scroller in each round.
        idle(20)
        activity.view(R.id.activity_main).computeScroll()
    }

    private fun tapMenu() = activity.click(R.id.share_us_tv).also { settle() }

    private fun drawerOpen() = (activity.view(R.id.activity_main) as DrawerLayout).isDrawerOpen(Gravity.START)

    private fun ratingDialogShows() = (ShadowDialog.getLatestDialog() as RatingDialog).isShowing

    @Test
    fun theMenuButtonOpensAndClosesTheDrawer() {
        tapMenu()
        assertTrue(drawerOpen())
        tapMenu()
        assertFalse(drawerOpen())
    }

    @Test
    fun drawerItemsDoTheirJobAndCloseTheDrawer() {
        fun pick(id: Int): Intent? {
            tapMenu()
            (activity.view(R.id.nav_view) as NavigationView).menu.performIdentifierAction(id, 0)
            settle()
            assertFalse(drawerOpen())
            // nextStartedActivity is consumed, so each pick sees only what its own item started.
            return shadowOf(activity).nextStartedActivity
        }
        val share = pick(R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals("Download IP Changer VPN : https://play.google.com/store/apps/details?id=${activity.packageName}",
            share.getStringExtra(Intent.EXTRA_TEXT))
        // Rate starts no activity, so its result is discarded and the rating dialog is checked
        // instead.
        pick(R.id.nav_rate)
        assertTrue(ratingDialogShows())
        assertEquals(AboutusActivityrushvpn::class.java.name, pick(R.id.nav_about)!!.component!!.className)
        assertEquals(PrivacyPolicyrushvpn::class.java.name, pick(R.id.nav_privacy)!!.component!!.className)
        // The mail Intent is nested in the started Intent's EXTRA_INTENT, so its address and
        // subject are read from there.
        val mail = pick(R.id.nav_contact_us)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("IP Changer VPN", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun aChosenRatingIsRecorded() {
        activity.click(R.id.rate_us_tv)
        // Setting the bar's rating has to reach RateDialogListener at once, since the next line
        // reads rate_index straight back from app_data.
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar).rating = 5f
        assertEquals(5, PrefsManager(host.app, "app_data", "read").getInt("rate_index"))
    }

    @Test
    fun backClosesTheDrawerElseAsksToExit() {
        tapMenu()
        // The first back only closes the open drawer; the next back, with the drawer shut, shows
        // the exit dialog.
        activity.onBackPressed()
        settle()
        assertFalse(drawerOpen())
        activity.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        // The same exit dialog instance is reused by the later backs: cancel_rate hides it, rating
        // opens the rating dialog, and rate moves the task to the back and hides it.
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
        // -1, 0 and 1 are Activity.RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER; each is fed
        // back as the result of request code 124.
        for ((code, text) in listOf(-1 to "success", 0 to "canceled by user", 1 to "Failed")) {
            shadowOf(activity).callOnActivityResult(124, code, null)
            assertEquals("Update $text! Result Code: $code", ShadowToast.getTextOfLatestToast())
        }
    }
}
