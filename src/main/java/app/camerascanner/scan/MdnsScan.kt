/*
 * Runs the mDNS flow for mdnsDurationMs and feeds each service to an MdnsCollector, which records
 * hosts in mdnsIps and sends device events on producerScope.
 */
package app.camerascanner.scan

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun collectMdns(
    context: Context,
    mdnsDurationMs: Long,
    mdnsCount: AtomicInteger,
    mdnsIps: MutableSet<String>,
    gatewayIp: String?,
    producerScope: ProducerScope<ScanEvent>,
) {
    // collect suspends until the flow completes.
    NetworkScanner.mdnsFlow(context.applicationContext, mdnsDurationMs)
        .collect(
            MdnsCollector(
                mdnsCount, mdnsIps, gatewayIp,
                producerScope
            )
        )
}
