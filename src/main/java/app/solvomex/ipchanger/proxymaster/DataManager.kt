package app.solvomex.ipchanger.proxymaster

import com.vpnrush.ipchanger.proxymaster.R

/**
 * The locations, index-aligned: name, flag and server. Index 0 (MainActivity.idleCode) is the
 * automatic location, which connects to a random server. The addresses are placeholders; the
 * service's server setting points them at a real server.
 */
object DataManager {
    val countryNames = arrayOf("Auto (fastest)", "United States", "Germany", "United Kingdom", "Japan", "Singapore")
    val countryFlags = intArrayOf(
        R.drawable.flag_auto, R.drawable.flag_us, R.drawable.flag_de, R.drawable.flag_gb, R.drawable.flag_jp, R.drawable.flag_sg
    )
    val Server_IPS = arrayOf("192.0.2.10", "192.0.2.20", "198.51.100.30", "198.51.100.40", "203.0.113.50", "203.0.113.60")
}
