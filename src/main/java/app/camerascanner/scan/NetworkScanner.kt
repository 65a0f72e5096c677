/*
 * The scan engine: reads the active network (address, prefix, gateway, SSID), converts IPv4
 * addresses, probes TCP ports, browses mDNS for camera services, and joins the host probes, ARP,
 * mDNS, WS-Discovery, RTSP check and classifier into one flow of ScanEvents.
 */
package app.camerascanner.scan

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import app.camerascanner.model.Device
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object NetworkScanner {

    /** Ports probed on the phone and the gateway by the self-test and the diagnostics. */
    val SELF_TEST_PORTS = listOf(80, 443, 554, 8000)

    /** Ports probed on every host: web, RTSP, camera/NVR signatures, PC and printer services. */
    private val SCAN_PORTS = listOf(80, 443, 554, 8000, 8080, 8443, 8899, 9010, 34567, 37777, 139, 445, 3389, 631, 9100)
    const val PROBE_TIMEOUT_MS = 400
    private const val MDNS_DURATION_MS = 4000L
    private val MDNS_TYPES = listOf("_rtsp._tcp", "_onvif._tcp", "_axis-video._tcp", "_http._tcp")

    data class SelfTestResult(val label: String, val host: String, val probes: List<ProbeResult>, val note: String? = null)

    data class MdnsService(val host: String?, val port: Int, val serviceType: String, val name: String)

    fun ipToInt(ip: String): Int? {
        val p = ip.trim().split('.')
        if (p.size != 4) return null
        var v = 0
        for (s in p) { val b = s.toIntOrNull()?.takeIf { it in 0..255 } ?: return null; v = (v shl 8) or b }
        return v
    }

    fun intToIp(v: Int): String = "${v ushr 24 and 255}.${v ushr 16 and 255}.${v ushr 8 and 255}.${v and 255}"

    /** The address built from its bytes, with no name lookup; null when [ip] is not dotted IPv4. */
    fun ipToAddress(ip: String): InetAddress? = ipToInt(ip)?.let {
        InetAddress.getByAddress(byteArrayOf((it ushr 24).toByte(), (it ushr 16).toByte(), (it ushr 8).toByte(), it.toByte()))
    }

    fun roundTripOk(ip: String): Boolean = ipToInt(ip)?.let { intToIp(it) == ip.trim() } ?: false

    /** Host addresses of [ip]'s subnet (network and broadcast left out); wider nets are cut to the /24 around [ip]. */
    fun hostRange(ip: String, prefix: Int): List<String> {
        val v = ipToInt(ip) ?: return emptyList()
        val p = maxOf(prefix, 24)
        if (p > 30) return emptyList()
        val mask = -1 shl (32 - p)
        val net = v and mask
        return (1 until (1 shl (32 - p)) - 1).map { intToIp(net + it) }
    }

    fun describeError(e: Throwable): String = e.javaClass.simpleName + (e.message?.let { ": $it" } ?: "")

    fun probeTcp(host: String, port: Int, timeoutMs: Int, network: Network?): ProbeResult = try {
        val addr = ipToAddress(host) ?: InetAddress.getByName(host)
        Socket().use { s ->
            network?.bindSocket(s)
            s.connect(InetSocketAddress(addr, port), timeoutMs)
        }
        ProbeResult(host, port, true, null)
    } catch (e: ConnectException) {
        ProbeResult(host, port, false, describeError(e), refused = true)
    } catch (e: Exception) {
        ProbeResult(host, port, false, describeError(e))
    }

    fun getWifiInfo(context: Context): WifiNetworkInfo {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val network = cm.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        val lp = network?.let { cm.getLinkProperties(it) }
        val la = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address }
        var ip = la?.address?.hostAddress
        var prefix = la?.prefixLength ?: 0
        var gateway = lp?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
        @Suppress("DEPRECATION")
        if (ip == null) wm?.dhcpInfo?.takeIf { it.ipAddress != 0 }?.let { d ->
            // DhcpInfo holds the addresses as little-endian ints.
            ip = intToIp(Integer.reverseBytes(d.ipAddress))
            prefix = Integer.bitCount(d.netmask).takeIf { it > 0 } ?: 24
            gateway = d.gateway.takeIf { it != 0 }?.let { intToIp(Integer.reverseBytes(it)) }
        }
        @Suppress("DEPRECATION")
        val ssid = wm?.connectionInfo?.ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: (ssid != null)
        return WifiNetworkInfo(
            ssid = ssid,
            ip = ip,
            netmask = if (ip != null && prefix in 1..32) intToIp(-1 shl (32 - prefix)) else null,
            gateway = gateway,
            prefixLength = prefix,
            isWifi = isWifi,
            isEthernet = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
            network = network,
        )
    }

    /**
     * Browses mDNS for [durationMs]: sends PTR queries for the camera service types to
     * 224.0.0.251:5353 from an ephemeral port (so responders answer it directly) and emits each
     * service instance once its SRV record (port, host) is known.
     */
    fun mdnsFlow(context: Context, durationMs: Long): Flow<MdnsService> = flow {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = runCatching { wm?.createMulticastLock("mdns")?.apply { setReferenceCounted(false); acquire() } }.getOrNull()
        val sock = MulticastSocket()
        try {
            val group = InetAddress.getByName("224.0.0.251")
            val q = mdnsQuery(MDNS_TYPES.map { "$it.local" })
            sock.soTimeout = 300
            sock.send(DatagramPacket(q, q.size, group, 5353))
            val ptr = LinkedHashMap<String, String>()          // instance -> service type
            val srv = HashMap<String, Pair<Int, String>>()      // instance -> port, target host
            val a = HashMap<String, String>()                   // host name -> IPv4
            val src = HashMap<String, String>()                 // instance -> sender address
            val sent = HashSet<String>()
            val deadline = System.currentTimeMillis() + durationMs
            val buf = ByteArray(9000)
            while (System.currentTimeMillis() < deadline) {
                val p = DatagramPacket(buf, buf.size)
                try { sock.receive(p) } catch (_: SocketTimeoutException) { continue }
                val recs = runCatching { parseDns(p.data, p.length) }.getOrNull() ?: continue
                for (r in recs) when (r.type) {
                    12 -> MDNS_TYPES.firstOrNull { r.name.equals("$it.local", true) }?.let { ptr[r.value] = it; src[r.value] = p.address.hostAddress ?: "" }
                    33 -> srv[r.name.lowercase()] = r.port to r.value
                    1 -> a[r.name.lowercase()] = r.value
                }
                for ((inst, type) in ptr) {
                    val (port, target) = srv[inst.lowercase()] ?: continue
                    if (!sent.add(inst)) continue
                    val host = a[target.lowercase()] ?: src[inst]?.takeIf { it.isNotEmpty() }
                    emit(MdnsService(host, port, type, inst.removeSuffix(".$type.local")))
                }
            }
        } finally {
            sock.close()
            runCatching { lock?.release() }
        }
    }.flowOn(Dispatchers.IO)

    private fun mdnsQuery(names: List<String>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(byteArrayOf(0, 0, 0, 0, 0, names.size.toByte(), 0, 0, 0, 0, 0, 0))
        for (n in names) {
            for (l in n.split('.')) { out.write(l.length); out.write(l.toByteArray()) }
            out.write(byteArrayOf(0, 0, 12, 0, 1))
        }
        return out.toByteArray()
    }

    private class Rec(val name: String, val type: Int, val value: String, val port: Int = 0)

    private fun parseDns(b: ByteArray, len: Int): List<Rec> {
        fun u16(i: Int) = (b[i].toInt() and 255 shl 8) or (b[i + 1].toInt() and 255)
        fun name(start: Int): Pair<String, Int> {
            val labels = mutableListOf<String>()
            var i = start; var end = -1; var jumps = 0
            while (true) {
                val l = b[i].toInt() and 255
                when {
                    l == 0 -> { if (end < 0) end = i + 1; break }
                    l >= 0xC0 -> { if (end < 0) end = i + 2; i = u16(i) and 0x3FFF; if (++jumps > 20) break }
                    else -> { labels += String(b, i + 1, l); i += l + 1 }
                }
            }
            return labels.joinToString(".") to end
        }
        val out = mutableListOf<Rec>()
        var i = 12
        repeat(u16(4)) { i = name(i).second + 4 }
        repeat(u16(6) + u16(8) + u16(10)) {
            val (n, e) = name(i)
            val type = u16(e); val rdLen = u16(e + 8); val rd = e + 10
            when (type) {
                12 -> out += Rec(n, 12, name(rd).first)
                33 -> out += Rec(n, 33, name(rd + 6).first, u16(rd + 4))
                1 -> if (rdLen == 4) out += Rec(n, 1, (0..3).joinToString(".") { (b[rd + it].toInt() and 255).toString() })
            }
            i = rd + rdLen
            if (i > len) return out
        }
        return out
    }

    /**
     * Scans [info]'s subnet: every host is probed on SCAN_PORTS while mDNS and WS-Discovery run
     * alongside; each host with an open port (or one that refused and sits in the ARP cache) is
     * sent as a device, with RTSP confirmed when 554 is open. Ends with the diagnostics.
     */
    fun scan(context: Context, info: WifiNetworkInfo): Flow<ScanEvent> = channelFlow {
        val started = System.currentTimeMillis()
        val hosts = info.ip?.let { hostRange(it, info.prefixLength) }.orEmpty()
        val gateway = info.gateway
        val sem = Semaphore(64)
        val bindError = AtomicReference<String?>(null)
        val bound = AtomicBoolean(false)
        val scanned = AtomicInteger(0)
        val attempts = AtomicInteger(0)
        val open = AtomicInteger(0)
        val failures = AtomicInteger(0)
        val sample = AtomicReference<String?>(null)
        val kinds = ConcurrentHashMap<String, Int>()
        val mdnsCount = AtomicInteger(0)
        val mdnsIps = ConcurrentHashMap.newKeySet<String>()
        val wsIps = ConcurrentHashMap.newKeySet<String>()
        val arp = readArp()
        send(ScanEvent.Progress(0, hosts.size))
        val side = listOf(
            launch { collectMdns(context, MDNS_DURATION_MS, mdnsCount, mdnsIps, gateway, this@channelFlow) },
            launch { scanWsDiscovery(wsIps, arp, this@channelFlow) },
        )
        val gatewayProbes = gateway?.let { gw -> SELF_TEST_PORTS.map { probeGateway(gw, it, sem, info.network, bindError, bound) } }.orEmpty()
        hosts.map { host ->
            launch(Dispatchers.IO) {
                val results = SCAN_PORTS.map { probe(sem, info.network, bindError, bound, host, it) }
                attempts.addAndGet(results.size)
                for (r in results) when {
                    r.open -> open.incrementAndGet()
                    r.refused -> Unit
                    else -> {
                        failures.incrementAndGet()
                        r.error?.let { sample.compareAndSet(null, it); kinds.merge(it.substringBefore(':'), 1, Int::plus) }
                    }
                }
                val ports = results.filter { it.open }.map { it.port }
                val mac = arp[host]
                if (ports.isNotEmpty() || (mac != null && results.any { it.refused })) {
                    val vendor = mac?.let(OuiDatabase::vendorOf)
                    send(ScanEvent.DeviceFound(Device(
                        ip = host, mac = mac, vendor = vendor, openPorts = ports,
                        type = DeviceClassifier.classify(host, ports, mac, vendor, gateway),
                        rtspAlive = 554 in ports && RtspChecker.isAlive(host),
                        noOpenPorts = ports.isEmpty(),
                    )))
                }
                send(ScanEvent.Progress(scanned.incrementAndGet(), hosts.size))
            }
        }.forEach { it.join() }
        side.forEach { it.join() }
        send(ScanEvent.Finished(ScanDiagnostics(
            rangeLabel = if (hosts.isEmpty()) "" else "${hosts.first()} – ${hosts.last()}",
            hostsScanned = scanned.get(),
            portAttempts = attempts.get(),
            openPorts = open.get(),
            failures = failures.get(),
            errorKinds = kinds.entries.sortedWith(ValueDescendingComparator()).map { it.key to it.value },
            sampleError = sample.get(),
            gateway = gateway,
            gatewayProbes = gatewayProbes,
            mdnsServices = mdnsCount.get(),
            boundToLan = bound.get(),
            bindError = bindError.get(),
            elapsedMs = System.currentTimeMillis() - started,
        )))
    }

    /** Runs the self-test on the current network, off the main thread. */
    suspend fun selfTest(info: WifiNetworkInfo): List<SelfTestResult> =
        withContext(Dispatchers.IO) { runNetworkSelfTest(info.ip, info.prefixLength, info.gateway, info.network) }
}

/**
 * Probes one port of [ip] under [sem], on [network] when given.
 * Records whether binding to the network worked, and the first bind error.
 */
internal suspend fun probe(
    sem: Semaphore,
    network: Network?,
    bindErrorSample: AtomicReference<String?>,
    bindSucceeded: AtomicBoolean,
    ip: String,
    port: Int,
): ProbeResult = sem.withPermit {
    withContext(Dispatchers.IO) {
        val net = network?.takeIf {
            runCatching { Socket().use { s -> it.bindSocket(s) } }
                .onSuccess { bindSucceeded.set(true) }
                .onFailure { e -> bindErrorSample.compareAndSet(null, NetworkScanner.describeError(e)) }
                .isSuccess
        }
        NetworkScanner.probeTcp(ip, port, NetworkScanner.PROBE_TIMEOUT_MS, net)
    }
}
