package app.solvomex.ipchanger.proxymaster

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import app.solvomex.ipchanger.proxymaster.core_solvomex.ProfileManager
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LocationTest : AppTest() {
    private fun openList(activity: Activity): RecyclerView {
        activity.click(R.id.imageView7)
        idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv)
    }

    private fun saved(key: String) = PrefsManager(host.app, "app_data", "read").getInt(key)

    @Test
    fun startShowsTheAutomaticLocationAndCountsOpens() {
        val activity = launch()
        assertEquals("Connect", activity.text(R.id.conn_status))
        assertEquals(DataManager.countryNames[0], activity.text(R.id.location_view))
        assertEquals(DataManager.countryFlags[0], activity.flag(R.id.img_flg))
        launch()
        assertEquals(2, saved("open_count"))
    }

    @Test
    fun theListShowsEveryLocationAndBackClosesIt() {
        val list = openList(launch())
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(DataManager.countryNames.toList(), rows.map { it.text(R.id.row_name) })
        assertEquals(DataManager.countryFlags.toList(), rows.map { it.flag(R.id.row_flag) })
        val dialog = ShadowDialog.getLatestDialog()
        dialog.click(R.id.ic_back_tv)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pickingARowConnectsToItsServer() {
        val activity = launch()
        openList(activity).getChildAt(2).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(DataManager.countryNames[2], activity.text(R.id.location_view))
        assertEquals(DataManager.countryFlags[2], activity.flag(R.id.img_flg))
        assertEquals(2, saved("spiner_index"))
        host.consent(activity)
        assertEquals(DataManager.Server_IPS[2], ProfileManager.profiles.single().server)
        assertTrue(host.await { activity.text(R.id.conn_status) == "Connected" })
        assertEquals(DataManager.countryNames[2], ShadowDialog.getLatestDialog().text(R.id.connection_county_name))
    }

    @Test
    fun aStartWithNoTunnelUpGoesBackToTheAutomaticLocation() {
        openList(launch()).getChildAt(3).performClick()
        val activity = launch()
        assertEquals(DataManager.countryNames[0], activity.text(R.id.location_view))
        assertEquals(0, saved("spiner_index"))
    }
}
