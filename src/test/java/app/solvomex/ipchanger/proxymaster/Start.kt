package app.solvomex.ipchanger.proxymaster

import android.widget.TextView
import com.vpnrush.ipchanger.proxymaster.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start on its host, Robolectric (not a test: `mvn -q test -Dtest=Start` runs it). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = Host().use { host ->
        val activity = host.launch()
        println("Status: " + activity.findViewById<TextView>(R.id.conn_status).text)
        println("Location: " + activity.findViewById<TextView>(R.id.location_view).text)
    }
}
