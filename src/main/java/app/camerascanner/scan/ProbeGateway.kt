/*
 * Probes the gateway by passing every argument straight to probe, with the gateway IP and port
 * moved to the end.
 */
package app.camerascanner.scan

import android.net.Network
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Semaphore

/**
 * The semaphore, network and atomic holders are passed through unchanged, so the caller decides
 * what they are shared with.
 */
internal suspend fun probeGateway(
    gatewayIp: String,
    port: Int,
    probeSemaphore: Semaphore,
    wifiNetwork: Network?,
    bindErrorSample: AtomicReference<String?>,
    bindSucceeded: AtomicBoolean,
): ProbeResult = probe(probeSemaphore, wifiNetwork, bindErrorSample, bindSucceeded, gatewayIp, port)
