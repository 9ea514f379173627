/*
 * Sets up the Android side each test needs on Robolectric. It starts a local server and writes its
 * host and port to the system properties OpenVpnService reads. It creates one service and
 * registers a binding so that the app's bindService returns that instance's LocalBinder. consent
 * completes the VPN permission round trip and then delivers the start Intent by hand, because
 * Robolectric only records startService calls. AppTest gives each test a fresh Host, clears the
 * shared profile list and closes everything afterwards.
 */
package app.solvomex.ipchanger.proxymaster

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.solvomex.ipchanger.proxymaster.ads.InterstitialHolder
import app.solvomex.ipchanger.proxymaster.core_solvomex.OpenVpnService
import app.solvomex.ipchanger.proxymaster.core_solvomex.ProfileManager
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.VpnServerStandIn
import java.io.Closeable
import java.time.Duration

/** Android's part on Robolectric: the VPN server stand-in, and the service's start and binding. */
class Host : Closeable {
    val server = VpnServerStandIn()
    val app = RuntimeEnvironment.getApplication()
    /**
     * One service instance per Host; tests read its state and counters directly.
     */
    val service: OpenVpnService = Robolectric.buildService(OpenVpnService::class.java).create().get()

    init {
        // From here on, every profile's server is replaced by the loopback server; VpnTest changes
        // the port for a while.
        System.setProperty(OpenVpnService.SERVER_HOST, "127.0.0.1")
        System.setProperty(OpenVpnService.SERVER_PORT, server.port.toString())
        // onBind with a plain Intent has no SERVICE_INTERFACE action, so it returns the
        // LocalBinder that VpnConnection casts.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVpnService::class.java), service.onBind(Intent()))
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Gives the VPN consent that the activity asked for and starts the service as it asked. */
    fun consent(activity: Activity): Intent {
        val shadow = shadowOf(activity)
        // Answers the consent activity that the app started for a result with RESULT_OK, which
        // leads the activity to start the service.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Drains every started-service Intent and keeps the last, then runs onStartCommand on the
        // shared instance. last() throws if nothing was started, failing the test.
        return generateSequence { shadowOf(app).nextStartedService }.last().also { service.onStartCommand(it, 0, 1) }
    }

    /** Runs the main looper while the service's threads work, until done() or 5 s have passed. */
    fun await(done: () -> Boolean) = (1..250).any {
        // 250 tries with a 20 ms sleep give about 5 s; idling the looper each time delivers the
        // posted state listeners that update the views under test.
        shadowOf(Looper.getMainLooper()).idle()
        done().also { if (!it) Thread.sleep(20) }
    }

    override fun close() {
        // Disconnects first so the service's threads stop before the server closes.
        service.disconnect()
        server.close()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A new Host per test, since JUnit creates one test object for each test method.
     */
    val host = Host()

    init {
        // ProfileManager is process-wide, so profiles from earlier tests would otherwise remain
        // and break single().
        ProfileManager.profiles.clear()
    }

    @After
    fun tearDown() = host.close()

    /** The main screen with no interstitial held, unless ads. */
    fun launch(ads: Boolean = false) = host.launch().also { if (!ads) InterstitialHolder.interstitialAd = null }

    /**
     * idleFor advances Robolectric's clock by millis and runs what becomes due; 0 runs only what
     * is due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Looks up a view inside an Activity, a Dialog or a View, so the helpers work on screens,
     * dialogs and list rows alike; anything else fails the cast.
     */
    fun Any.view(id: Int): View = when (this) {
        is Activity -> findViewById(id)
        is Dialog -> findViewById(id)
        else -> (this as View).findViewById(id)
    }

    fun Any.click(id: Int) = view(id).performClick()

    fun Any.text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * createdFromResId gives the drawable's resource id, which can be compared with
     * DataManager.countryFlags.
     */
    fun Any.flag(id: Int) = shadowOf((view(id) as ImageView).drawable).createdFromResId

    fun openList(activity: Activity): RecyclerView {
        activity.click(R.id.imageView7)
        idle()
        // The list lives in the latest dialog and is found by its rv id.
        return ShadowDialog.getLatestDialog().view(R.id.rv) as RecyclerView
    }

    /**
     * check throws if the status does not read Connected within await's 5 s.
     */
    fun awaitConnected(activity: Activity) = check(host.await { activity.text(R.id.conn_status) == "Connected" })

    fun connect(activity: Activity) {
        activity.click(R.id.img_stts)
        host.consent(activity)
        awaitConnected(activity)
    }
}
