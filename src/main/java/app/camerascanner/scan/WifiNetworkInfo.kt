/*
 * Describes the active connection's address, mask, gateway and kind, and chooses a short UI label
 * from its Wi-Fi and Ethernet flags.
 */
package app.camerascanner.scan

import android.net.Network

/**
 * Active-network snapshot. [network] is the system `Network` handle for the active
 * connection, if known.
 */
data class WifiNetworkInfo(
    /** Wi-Fi name, if known. */
    val ssid: String?,
    /** This device's LAN IPv4. */
    val ip: String?,
    /** Subnet mask in dotted-quad. */
    val netmask: String?,
    /** Default gateway. */
    val gateway: String?,
    /** Network prefix length. */
    val prefixLength: Int,
    val isWifi: Boolean,
    val isEthernet: Boolean = false,
    val network: Network? = null,
) {
    /** Short label for the UI: "Wi-Fi" / "Ethernet" / "Network". */
    fun connectionLabel(): String = when {
        // Wi-Fi is checked first, so a snapshot with both flags true gets the Wi-Fi label; with
        // neither flag set it gets the generic one.
        isWifi -> "واي فاي"
        isEthernet -> "إيثرنت"
        else -> "شبكة"
    }
}
