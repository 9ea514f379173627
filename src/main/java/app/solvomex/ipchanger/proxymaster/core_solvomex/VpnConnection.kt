/*
 * Subclasses implement onServiceUpdate, and constructing one binds at once. On connect it records
 * the service's byte counters, so the first stats are deltas from that moment. It then adds a
 * Runnable to the service's listeners and publishes immediately. Unless stateChangesOnly is set, a
 * one-second tick repeats publish. stopUpdates and unbind undo these steps separately.
 */
package app.solvomex.ipchanger.proxymaster.core_solvomex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Binds to OpenVpnService (creating it) and hands it to onServiceUpdate on the main thread: when
 * bound, at each state change and, unless stateChangesOnly, every second.
 */
abstract class VpnConnection(private val context: Context, private val stateChangesOnly: Boolean) : ServiceConnection {
    /** Bytes received and sent since the previous update. */
    class Stats {
        var rxBytes = 0L
        var txBytes = 0L
    }

    val stats = Stats()
    private var service: OpenVpnService? = null
    /**
     * Throws if read before onServiceConnected or after onServiceDisconnected.
     */
    val controller: OpenVpnService get() = service!!
    private var lastIn = 0L
    private var lastOut = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val update = Runnable { publish() }
    /**
     * Reposts itself after each publish, so updates come every 1000 ms plus publish time until
     * stopUpdates removes the callback.
     */
    private val tick = object : Runnable {
        override fun run() {
            publish()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        context.bindService(Intent(context, OpenVpnService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    abstract fun onServiceUpdate(service: OpenVpnService)

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val s = (binder as OpenVpnService.LocalBinder).service
        service = s
        lastIn = s.bytesIn.get()
        lastOut = s.bytesOut.get()
        s.listeners.add(update)
        publish()
        if (!stateChangesOnly) handler.postDelayed(tick, 1000)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        stopUpdates()
        service = null
    }

    /**
     * Also runs on each state change, so the deltas cover the time since the last publish of
     * either kind, not always exactly one second.
     */
    private fun publish() {
        val s = service ?: return
        val rx = s.bytesIn.get()
        val tx = s.bytesOut.get()
        stats.rxBytes = rx - lastIn
        stats.txBytes = tx - lastOut
        lastIn = rx
        lastOut = tx
        onServiceUpdate(s)
    }

    /**
     * Leaves the binding in place; unbind() is a separate call.
     */
    fun stopUpdates() {
        handler.removeCallbacks(tick)
        service?.listeners?.remove(update)
    }

    fun unbind() = context.unbindService(this)
}
