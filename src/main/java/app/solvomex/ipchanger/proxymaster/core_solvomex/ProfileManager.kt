package app.solvomex.ipchanger.proxymaster.core_solvomex

import java.util.UUID

class VpnProfile(val server: String) {
    val uuid: UUID = UUID.randomUUID()
}

/** The VPN profiles; OpenVpnService finds the one to connect by the UUID in its start Intent. */
object ProfileManager {
    val profiles = mutableListOf<VpnProfile>()

    fun create(server: String) = VpnProfile(server).also { profiles.add(it) }
}
