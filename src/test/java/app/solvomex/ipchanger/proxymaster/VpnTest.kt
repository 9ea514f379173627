/*
 * Checks the connect and disconnect flows against the shared service. A server that accepts but
 * never answers holds the UI at "Connecting..", and the live speed and time texts change between
 * updates. Disconnect asks first, and only Yes stops the tunnel. An unreachable server leads back
 * to Connect, and formatBytes reports bits per second.
 */
package app.solvomex.ipchanger.proxymaster

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.solvomex.ipchanger.proxymaster.core_solvomex.OpenVpnService
import app.solvomex.ipchanger.proxymaster.core_solvomex.ProfileManager
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date

class VpnTest : AppTest() {
    /**
     * Sleeps in real time so the service's threads move the byte counters, then advances the
     * looper 1 s so VpnConnection's tick publishes before the texts are read.
     */
    private fun MainActivity.liveTexts(afterMillis: Long): List<String> {
        Thread.sleep(afterMillis)
        idle(1000)
        return listOf(R.id.textView7, R.id.textView22, R.id.time_info_tv).map { text(it) }
    }

    @Test
    fun connectShowsConnectingUntilTheServerAnswersThenConnected() {
        val activity = launch()
        // Backlog 1 and no accept: the TCP connect succeeds, but no handshake reply ever comes, so
        // the state stays at 1.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty(OpenVpnService.SERVER_PORT, silent.localPort.toString())
            activity.click(R.id.img_stts)
            val start = host.consent(activity)
            assertEquals(ProfileManager.profiles.single().uuid.toString(), start.getStringExtra(OpenVpnService.EXTRA_UUID))
            assertTrue(host.await { activity.text(R.id.conn_status) == "Connecting.." })
            assertFalse(activity.view(R.id.img_stts).isEnabled)
        }
        // Restores the port so that the second connect reaches the answering server.
        System.setProperty(OpenVpnService.SERVER_PORT, host.server.port.toString())
        connect(activity)
        assertEquals(activity.getColor(R.color.green_text_color), (activity.view(R.id.conn_status) as TextView).currentTextColor)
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
        val first = activity.liveTexts(300)
        // 1100 ms puts at least one tick between the two reads, and keep-alives every 200 ms keep
        // both deltas nonzero.
        val second = activity.liveTexts(1100)
        (0..2).forEach { assertNotEquals(first[it], second[it]) }
        // About a second of keep-alive traffic stays far below 1e6 bits, so formatBytes picks
        // Kbps.
        assertTrue(second[0].endsWith("Kbps"))
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 01:02:05; the regex allows a few seconds of
        // drift.
        host.service.connectedSince = Date(System.currentTimeMillis() - 3_725_000)
        assertTrue(activity.liveTexts(0)[2].matches(Regex("01:02:0[5-9]")))
        // 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, so a leading day count appears before the
        // hours.
        host.service.connectedSince = Date(System.currentTimeMillis() - 90_061_000)
        assertTrue(activity.liveTexts(0)[2].matches(Regex("1:01:01:0[1-5]")))
    }

    @Test
    fun disconnectAsksFirst() {
        val activity = launch()
        connect(activity)
        // No comes first, and the state stays at 5; Yes comes second, disconnect runs and the
        // state becomes 6.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            activity.click(R.id.img_stts)
            val ask = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Do you want to disconnect?", ask.text(androidx.appcompat.R.id.alertTitle))
            ask.getButton(answer).performClick()
            idle()
            assertFalse(ask.isShowing)
            assertEquals(if (answer == DialogInterface.BUTTON_NEGATIVE) 5 else 6, host.service.currentState())
        }
        // After Yes, the latest dialog is the disconnected one, showing the automatic location's
        // flag.
        assertEquals(DataManager.countryFlags[0], ShadowDialog.getLatestDialog().flag(R.id.country_image_connected))
        assertEquals("Connect", activity.text(R.id.conn_status))
    }

    @Test
    fun anUnreachableServerEndsAtConnect() {
        // With the server closed, s.connect fails, and run()'s finally block sets the state to 6.
        host.server.close()
        val activity = launch()
        activity.click(R.id.img_stts)
        host.consent(activity)
        assertTrue(host.await { host.service.currentState() == 6 })
        // Delivers the posted state change, which resets the status text and re-enables the
        // button.
        idle()
        assertEquals("Connect", activity.text(R.id.conn_status))
        assertTrue(activity.view(R.id.img_stts).isEnabled)
    }

    @Test
    fun speedsAreBitsPerSecond() {
        // Traced through formatBytes: 0 is a special case; 330 × 8 = 2640 bits gives 2.6 Kbps;
        // 250,000 × 8 = 2,000,000 reaches 1e6, so it gives 2.00 Mbps.
        assertEquals("0 Mbps", OpenVpnService.formatBytes(0, true))
        assertEquals("2.6 Kbps", OpenVpnService.formatBytes(330, true))
        assertEquals("2.00 Mbps", OpenVpnService.formatBytes(250_000, true))
    }
}
