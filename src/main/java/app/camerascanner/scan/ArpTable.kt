/*
 * Turns each data row of the kernel's neighbour table into an IP-to-MAC entry, skipping the header
 * row and any row with fewer than four fields; if an IP appears twice, toMap keeps the later row.
 */
package app.camerascanner.scan

import java.io.File

/**
 * Reads the kernel ARP cache (`/proc/net/arp`) to map IPv4 -> MAC address.
 *
 * Never throws: any failure while reading or parsing returns an empty map.
 */
object ArpTable {

    /** Returns IP -> uppercase MAC string. */
    fun read(): Map<String, String> {
        return runCatching {
            val lines = File("/proc/net/arp").readLines()
            // /proc/net/arp columns (whitespace separated):
            // IP address  HW type  Flags  HW address  Mask  Device
            lines.drop(1)
                .mapNotNull { line ->
                    val col = line.trim().split(Regex("\\s+"))
                    if (col.size >= 4) col[0] to col[3].uppercase() else null
                }
                .toMap()
        }.getOrDefault(emptyMap())
    }
}
