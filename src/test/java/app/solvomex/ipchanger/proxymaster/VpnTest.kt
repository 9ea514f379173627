package app.solvomex.ipchanger.proxymaster

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.solvomex.ipchanger.proxymaster.core_solvomex.OpenVpnService
import app.solvomex.ipchanger.proxymaster.core_solvomex.ProfileManager
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Date

class VpnTest : AppTest() {
    private fun tick(realMillis: Long) {
        Thread.sleep(realMillis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun connectShowsConnectingUntilTheServerAnswersThenConnected() {
        val activity = launch()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty(OpenVpnService.SERVER_PORT, silent.localPort.toString())
            activity.click(R.id.img_stts)
            val start = host.consent(activity)
            assertEquals(ProfileManager.profiles.single().uuid.toString(), start.getStringExtra(OpenVpnService.EXTRA_UUID))
            assertTrue(host.await { activity.text(R.id.conn_status) == "Connecting.." })
            assertFalse(activity.view(R.id.img_stts).isEnabled)
        }
        System.setProperty(OpenVpnService.SERVER_PORT, host.server.port.toString())
        connect(activity)
        assertEquals(ContextCompat.getColor(activity, R.color.green_text_color), (activity.view(R.id.conn_status) as TextView).currentTextColor)
        assertTrue(activity.view(R.id.time_info_tv).isShown)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(DataManager.countryNames[0], dialog.text(R.id.connection_county_name))
        assertEquals(DataManager.countryFlags[0], dialog.flag(R.id.image_connected))
        dialog.click(R.id.toolbar_back_button)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun speedsAndTimeChangeFromUpdateToUpdate() {
        val activity = launch()
        connect(activity)
        tick(300)
        val first = listOf(R.id.textView7, R.id.textView22, R.id.time_info_tv).map { activity.text(it) }
        tick(1100)
        val second = listOf(R.id.textView7, R.id.textView22, R.id.time_info_tv).map { activity.text(it) }
        (0..2).forEach { assertNotEquals(first[it], second[it]) }
        assertTrue(second[0].endsWith("Kbps"))
        host.service.connectedSince = Date(System.currentTimeMillis() - 3_725_000)
        tick(0)
        assertTrue(activity.text(R.id.time_info_tv).matches(Regex("01:02:0[5-9]")))
        host.service.connectedSince = Date(System.currentTimeMillis() - 90_061_000)
        tick(0)
        assertTrue(activity.text(R.id.time_info_tv).matches(Regex("1:01:01:0[1-5]")))
    }

    @Test
    fun disconnectAsksFirst() {
        val activity = launch()
        connect(activity)
        activity.click(R.id.img_stts)
        var ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ask.isShowing)
        assertEquals(5, host.service.currentState())
        activity.click(R.id.img_stts)
        ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to disconnect?", ask.text(androidx.appcompat.R.id.alertTitle))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(6, host.service.currentState())
        assertEquals(DataManager.countryFlags[0], ShadowDialog.getLatestDialog().flag(R.id.country_image_connected))
        assertEquals("Connect", activity.text(R.id.conn_status))
    }

    @Test
    fun aStartWithTheTunnelUpShowsTheSavedLocationConnected() {
        val activity = launch()
        activity.click(R.id.imageView7)
        idle()
        (ShadowDialog.getLatestDialog().view(R.id.rv) as RecyclerView).getChildAt(4).performClick()
        host.consent(activity)
        assertTrue(host.await { activity.text(R.id.conn_status) == "Connected" })
        val again = launch()
        assertEquals(DataManager.countryNames[4], again.text(R.id.location_view))
        assertEquals("Connected", again.text(R.id.conn_status))
        assertTrue(again.view(R.id.time_info_tv).isShown)
    }

    @Test
    fun anUnreachableServerEndsAtConnect() {
        host.server.close()
        val activity = launch()
        activity.click(R.id.img_stts)
        host.consent(activity)
        assertTrue(host.await { host.service.currentState() == 6 })
        idle()
        assertEquals("Connect", activity.text(R.id.conn_status))
        assertTrue(activity.view(R.id.img_stts).isEnabled)
    }

    @Test
    fun speedsAreBitsPerSecond() {
        assertEquals("0 Mbps", OpenVpnService.formatBytes(0, true))
        assertEquals("2.6 Kbps", OpenVpnService.formatBytes(330, true))
        assertEquals("2.00 Mbps", OpenVpnService.formatBytes(250_000, true))
    }
}
