package app.solvomex.ipchanger.proxymaster

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.solvomex.ipchanger.proxymaster.core_solvomex.OpenVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.VpnServerStandIn
import java.io.Closeable

/**
 * Android's part, done by hand on Robolectric: the VPN server stand-in on this machine with the
 * server setting pointing at it, and the app's service start and binding handed to the real service.
 */
class Host(serverUp: Boolean = true) : Closeable {
    private val server = VpnServerStandIn()
    val app = RuntimeEnvironment.getApplication()
    val service: OpenVpnService = Robolectric.buildService(OpenVpnService::class.java).create().get()

    init {
        System.setProperty(OpenVpnService.SERVER_HOST, "127.0.0.1")
        System.setProperty(OpenVpnService.SERVER_PORT, server.port.toString())
        if (!serverUp) server.close()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVpnService::class.java), service.onBind(Intent()))
    }

    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Gives the VPN consent that the activity asked for, then starts what it started. */
    fun consent(activity: Activity) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        startServices()
    }

    fun startServices() {
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 1)
    }

    /** Runs the main looper while the service's threads work, until done() or 5 s have passed. */
    fun await(done: () -> Boolean): Boolean {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    override fun close() {
        service.disconnect()
        server.close()
    }
}
