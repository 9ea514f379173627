/*
 * Runs the tunnel for a profile picked by UUID. onStartCommand closes any previous session, sets
 * state 1 and starts a worker thread, which connects, exchanges a handshake frame, establishes tun
 * and sets state 5. A second thread then sends tun packets, or keep-alives, to the server, while
 * the worker writes server frames back into tun. Each state change is posted to the main thread's
 * listeners, which VpnConnection uses. bytesIn and bytesOut count whole frames, including the
 * 2-byte length header.
 */
package app.solvomex.ipchanger.proxymaster.core_solvomex

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * The VPN tunnel: length-prefixed frames with the profile's server over a protected socket, a
 * handshake and then the tun interface's packets, or keep-alives where there is no tun interface.
 * States: 1 connecting, 5 connected, 6 disconnected.
 */
class OpenVpnService : VpnService() {
    /**
     * Volatile because the worker thread writes it through setState and the main thread reads it
     * through currentState.
     */
    @Volatile private var state = 6
    /**
     * The socket of the current session; run() compares its own socket against it, so a session
     * replaced by a newer start does not reset the state to 6.
     */
    @Volatile private var socket: Socket? = null
    private var configureActivity: Class<out Activity>? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write so that VpnConnection can add or remove its Runnable while setState iterates
     * over the set on the main thread.
     */
    val listeners = CopyOnWriteArraySet<Runnable>()
    val bytesIn = AtomicLong()
    val bytesOut = AtomicLong()
    var connectedSince = Date()

    inner class LocalBinder : Binder() {
        val service get() = this@OpenVpnService
    }

    fun currentState() = state

    /** The activity that the system's VPN settings open for this tunnel. */
    fun attach(activity: Activity) {
        configureActivity = activity.javaClass
    }

    /**
     * System binds arrive with SERVICE_INTERFACE and get VpnService's own binder; every other
     * bind, such as VpnConnection's, gets a LocalBinder with direct access to this instance.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else LocalBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uuid = intent?.getStringExtra(EXTRA_UUID)
        // A missing or unknown UUID returns before the current session is touched, so a live
        // tunnel stays up.
        val profile = ProfileManager.profiles.firstOrNull { it.uuid.toString() == uuid } ?: return START_NOT_STICKY
        // Closing the old socket ends that session's threads, and its finally block sees socket
        // !== s, so it leaves the new session's state alone.
        disconnect()
        val s = Socket()
        socket = s
        setState(1)
        // The socket is stored before the thread starts, so disconnect() can close it even during
        // the connect.
        thread { run(s, profile.server) }
        return START_NOT_STICKY
    }

    fun disconnect() {
        val s = socket ?: return
        socket = null
        s.close()
        setState(6)
    }

    private fun run(s: Socket, server: String) {
        var tun: ParcelFileDescriptor? = null
        try {
            // protect keeps the tunnel's own socket out of the VPN routing it is about to set up,
            // so its traffic does not loop back into the tunnel.
            protect(s)
            // The system properties SERVER_HOST and SERVER_PORT override the profile's server and
            // the default port 1194. The connect times out after 5000 ms.
            val host = System.getProperty(SERVER_HOST) ?: server
            s.connect(InetSocketAddress(host, Integer.getInteger(SERVER_PORT, 1194)), 5000)
            val input = DataInputStream(s.getInputStream())
            val output = DataOutputStream(s.getOutputStream())
            send(output, HANDSHAKE)
            // The reply's content is not checked; any complete frame lets the session go on.
            receive(input)
            // A null result is still handled: the session reaches state 5 and only keep-alives
            // flow.
            tun = establish()
            setState(5)
            val packets = tun?.let { FileInputStream(it.fileDescriptor) }
            // Upstream thread. On any error it closes the socket, which makes the receive() loop
            // below throw, so both directions end together.
            thread {
                // 32767 bytes keeps each frame's length inside the 16-bit header that send()
                // writes.
                val buffer = ByteArray(32767)
                try {
                    while (!s.isClosed) {
                        if (packets == null) {
                            Thread.sleep(KEEPALIVE_MS)
                            // Without tun, a 64-byte zero frame every KEEPALIVE_MS keeps the byte
                            // counters, and with them the displayed speeds, moving.
                            send(output, ByteArray(64))
                        } else {
                            val n = packets.read(buffer)
                            // copyOf(n) sends only the bytes read; a read of 0 or less sends
                            // nothing.
                            if (n > 0) send(output, buffer.copyOf(n))
                        }
                    }
                } catch (e: Exception) {
                    s.close()
                }
            }
            val replies = tun?.let { FileOutputStream(it.fileDescriptor) }
            // Loops until receive() throws on close or EOF; the empty catch treats that as the
            // normal end of the session.
            while (true) {
                val frame = receive(input)
                replies?.write(frame)
            }
        } catch (e: Exception) {
        } finally {
            // Runs on every exit. The state goes to 6 only if this session's socket is still the
            // current one, so a disconnect() that already did this, or a newer start, is not
            // overwritten.
            tun?.close()
            s.close()
            if (socket === s) {
                socket = null
                setState(6)
            }
        }
    }

    private fun establish(): ParcelFileDescriptor? {
        val builder = Builder()
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Set only after attach(); the system's VPN settings entry then opens that activity.
        configureActivity?.let {
            builder.setConfigureIntent(PendingIntent.getActivity(this, 0, Intent(this, it), PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.establish()
    }

    private fun send(output: DataOutputStream, data: ByteArray) {
        // The lock keeps each frame's header and payload together on the stream if more than one
        // thread sends.
        synchronized(output) {
            output.writeShort(data.size)
            output.write(data)
            output.flush()
        }
        // The count includes the 2-byte header, so a 64-byte keep-alive adds 66.
        bytesOut.addAndGet(data.size + 2L)
    }

    private fun receive(input: DataInputStream): ByteArray {
        // The length is read unsigned, from 0 to 65535; a zero length returns an empty array.
        val frame = ByteArray(input.readUnsignedShort())
        input.readFully(frame)
        bytesIn.addAndGet(frame.size + 2L)
        return frame
    }

    private fun setState(newState: Int) {
        state = newState
        // Listeners always run on the main thread, so they can touch views; they read the new
        // state themselves through currentState().
        main.post { listeners.forEach { it.run() } }
    }

    companion object {
        const val EXTRA_UUID = "app.solvomex.ipchanger.proxymaster.UUID"
        /** Settings (system properties) that point every server at one host and port, e.g. this machine. */
        const val SERVER_HOST = "vpn.server.host"
        const val SERVER_PORT = "vpn.server.port"
        private const val TUN_ADDRESS = "10.8.0.2"
        private const val KEEPALIVE_MS = 200L
        private val HANDSHAKE = "HELLO".toByteArray()

        /** Bytes as bits per second (speed) or as an amount: "0 Mbps", "2.6 Kbps". */
        fun formatBytes(bytes: Long, speed: Boolean): String {
            val unit = if (speed) "bps" else "B"
            val value = if (speed) bytes * 8.0 else bytes.toDouble()
            return when {
                // Zero is a special case; otherwise values under 1e6 use K with one decimal. For
                // example, 330 bytes as speed is 2640 bits, which gives "2.6 Kbps".
                bytes == 0L -> "0 M$unit"
                // Locale.US fixes the decimal point, so the text does not change with the device
                // locale.
                value < 1e6 -> String.format(Locale.US, "%.1f K%s", value / 1e3, unit)
                else -> String.format(Locale.US, "%.2f M%s", value / 1e6, unit)
            }
        }
    }
}
