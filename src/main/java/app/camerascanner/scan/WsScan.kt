/*
 * Runs WS-Discovery and sends a DeviceFound camera event for each responder whose IP is not yet in
 * wsIps. The ARP map supplies the MAC, and OuiDatabase gives the vendor from that MAC. Without a
 * MAC, both stay null.
 */
package app.camerascanner.scan

import app.camerascanner.model.Device
import app.camerascanner.model.DeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun scanWsDiscovery(
    wsIps: MutableSet<String>,
    arp: Map<String, String>,
    producerScope: ProducerScope<ScanEvent>,
) {
    // Runs discovery on Dispatchers.IO, then resumes in the caller's context with the list.
    val wsResults = withContext(Dispatchers.IO) { discoverWs() }
    for (r in wsResults) {
        // add returns false for an IP already present, so repeated responders, and IPs the caller
        // had already put in wsIps, send nothing.
        if (wsIps.add(r.ip)) {
            val wsMac = arp[r.ip]
            producerScope.send(
                ScanEvent.DeviceFound(
                    Device(
                        ip = r.ip,
                        mac = wsMac,
                        vendor = if (wsMac != null) OuiDatabase.vendorOf(wsMac) else null,
                        openPorts = emptyList(),
                        type = DeviceType.CAMERA,
                        rtspAlive = false,
                        mdnsName = r.name,
                    ),
                ),
            )
        }
    }
}
