/*
 * Turns each discovered mDNS service into a DeviceFound event sent on the producer's channel,
 * reporting each host only once. Services whose type contains _rtsp become RTSP-capable cameras.
 * Other services are typed by DeviceClassifier, which is given only the host and the gateway. The
 * caller supplies mdnsIps and mdnsCount and can read them as they fill.
 */
package app.camerascanner.scan

import app.camerascanner.model.Device
import app.camerascanner.model.DeviceType
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class MdnsCollector(
    private val mdnsCount: AtomicInteger,
    private val mdnsIps: MutableSet<String>,
    private val gatewayIp: String?,
    private val producerScope: ProducerScope<ScanEvent>,
) : FlowCollector<NetworkScanner.MdnsService> {
    override suspend fun emit(mdnsService: NetworkScanner.MdnsService) {
        val host = mdnsService.host ?: return
        mdnsCount.incrementAndGet()
        // The count is raised before this check, so mdnsCount counts every service that has a
        // host, repeated hosts included.
        if (!mdnsIps.add(host)) return

        val rtsp = mdnsService.serviceType.contains("_rtsp", ignoreCase = true)
        val type = if (rtsp) DeviceType.CAMERA
        else DeviceClassifier.classify(host, emptyList(), null, null, gatewayIp)

        producerScope.send(
            ScanEvent.DeviceFound(
                Device(
                    ip = host,
                    mac = null,
                    vendor = null,
                    openPorts = if (mdnsService.port > 0) listOf(mdnsService.port) else emptyList(),
                    type = type,
                    rtspAlive = rtsp,
                    mdnsName = mdnsService.name.ifBlank { null },
                ),
            ),
        )
    }
}
