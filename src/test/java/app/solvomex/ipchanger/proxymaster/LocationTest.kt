/*
 * Checks location choice end to end. A start shows index 0 and increments open_count in app_data.
 * The list dialog shows every DataManager entry in order. A picked row is saved as spiner_index,
 * connects to that index's Server_IPS entry, and is shown again after a restart while the tunnel
 * is up. A restart with no tunnel resets the choice to index 0.
 */
package app.solvomex.ipchanger.proxymaster

import app.solvomex.ipchanger.proxymaster.core_solvomex.ProfileManager
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LocationTest : AppTest() {
    private fun saved(key: String) = PrefsManager(host.app, "app_data", "read").getInt(key)

    @Test
    fun startShowsTheAutomaticLocationAndCountsOpens() {
        val activity = launch()
        assertEquals("Connect", activity.text(R.id.conn_status))
        assertEquals(DataManager.countryNames[0], activity.text(R.id.location_view))
        assertEquals(DataManager.countryFlags[0], activity.flag(R.id.img_flg))
        // The second launch in the same test shares the prefs file, so the count reaches 2.
        launch()
        assertEquals(2, saved("open_count"))
    }

    @Test
    fun theListShowsEveryLocationAndBackClosesIt() {
        val rows = openList(launch()).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        assertEquals(DataManager.countryNames.toList(), rows.map { it.text(R.id.row_name) })
        assertEquals(DataManager.countryFlags.toList(), rows.map { it.flag(R.id.row_flag) })
        ShadowDialog.getLatestDialog().click(R.id.ic_back_tv)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun pickingARowConnectsToItsServerAndAStartShowsItAgain() {
        val activity = launch()
        // Picking a row closes the list and starts the connect flow at once, so consent is
        // answered below without another tap.
        openList(activity).getChildAt(2).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(DataManager.countryNames[2], activity.text(R.id.location_view))
        assertEquals(DataManager.countryFlags[2], activity.flag(R.id.img_flg))
        assertEquals(2, saved("spiner_index"))
        host.consent(activity)
        // The profile keeps the chosen address, even though the Host's system properties send the
        // actual socket to the local server.
        assertEquals(DataManager.Server_IPS[2], ProfileManager.profiles.single().server)
        awaitConnected(activity)
        assertEquals(DataManager.countryNames[2], ShadowDialog.getLatestDialog().text(R.id.connection_county_name))
        // Relaunching while the shared service is still at state 5 shows the saved location,
        // Connected and the timer.
        val again = launch()
        assertEquals(DataManager.countryNames[2], again.text(R.id.location_view))
        assertEquals("Connected", again.text(R.id.conn_status))
        assertTrue(again.view(R.id.time_info_tv).isShown)
    }

    @Test
    fun aStartWithNoTunnelUpGoesBackToTheAutomaticLocation() {
        openList(launch()).getChildAt(3).performClick()
        // Nothing connects here, so the second launch finds the service at state 6 and resets the
        // saved index.
        assertEquals(DataManager.countryNames[0], launch().text(R.id.location_view))
        assertEquals(0, saved("spiner_index"))
    }
}
