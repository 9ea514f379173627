// Stand-in for the VPN server: a plain TCP server on this machine that sends every byte back, so
// that the service's handshake frame is answered and each later frame returns to it.
package standin

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class VpnServerStandIn : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) {
                    client.use { try { it.getInputStream().copyTo(it.getOutputStream()) } catch (e: IOException) {} }
                }
            }
        }
    }

    override fun close() = server.close()
}
