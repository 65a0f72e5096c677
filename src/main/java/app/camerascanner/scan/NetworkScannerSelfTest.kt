/*
 * Runs a fixed sequence of network diagnostics and collects each one as a labeled SelfTestResult
 * in a single list, in the order the checks run. A loopback listen-and-connect check and a name
 * lookup of localhost always run, and neither lets an exception escape. The phone checks
 * (port probes, IP conversion round trip, computed host range) run only when ownIp is non-null,
 * and the gateway probes run only when gatewayIp is non-null, so the list holds two to five
 * entries. Every probe uses an 800 ms timeout, and only the loopback probe is made without the
 * given Network.
 */
package app.camerascanner.scan

import android.net.Network
import java.net.InetAddress
import java.net.ServerSocket

/** تشخيص قدرات الشبكة + اختبار محلي. يُستدعى من [NetworkScanner]. */
internal suspend fun runNetworkSelfTest(
    ownIp: String?,
    prefixLength: Int,
    gatewayIp: String?,
    network: Network?,
): List<NetworkScanner.SelfTestResult> {
    val out = mutableListOf<NetworkScanner.SelfTestResult>()

    // 1) اختبار محلي: ServerSocket على 127.0.0.1.
    out += try {
        val listenAddr = NetworkScanner.ipToAddress("127.0.0.1")
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // probe; the chosen port is read back from localPort.
        val server = ServerSocket(0, 1, listenAddr)
        val port = server.localPort
        // الـ ServerSocket بيتقفل حتى لو الفحص رمى استثناء.
        val loopbackProbe = try {
            NetworkScanner.probeTcp("127.0.0.1", port, 800, null)
        } finally {
            runCatching { server.close() }
        }
        NetworkScanner.SelfTestResult(
            label = "اختبار محلي (عنوان بالبايت، من غير DNS)",
            host = "127.0.0.1",
            probes = listOf(loopbackProbe),
            note = if (loopbackProbe.open) "السوكتات شغالة ✓" else "السوكتات نفسها فاشلة",
        )
    } catch (e: Exception) {
        // This branch runs if binding or probing throws; it records a closed result on port 0 with
        // the error text, so the check still appears in the list.
        NetworkScanner.SelfTestResult(
            label = "اختبار محلي (عنوان بالبايت، من غير DNS)",
            host = "127.0.0.1",
            probes = listOf(ProbeResult("127.0.0.1", 0, false, NetworkScanner.describeError(e))),
            note = "السوكتات نفسها فاشلة",
        )
    }

    // 2) التحقق تحليل الأسماء الأساسي يشتغل عندنا (netd أو DNS).
    val dnsNote = try {
        // A name, not a literal address, so the lookup goes through the resolver.
        val r = InetAddress.getByName("localhost")
        "getByName نجح: ${r.hostAddress}"
    } catch (e: Exception) {
        "getByName فشل: ${NetworkScanner.describeError(e)}"
    }
    out += NetworkScanner.SelfTestResult(
        label = "تحليل الاسم (netd/DNS)",
        host = "localhost",
        probes = emptyList(),
        note = dnsNote,
    )

    // 3) التليفون.
    if (ownIp != null) {
        // Ports are probed one after another. The note converts ownIp to an integer and back
        // again, and shows 0 converted when parsing returns null.
        out += NetworkScanner.SelfTestResult(
            label = "IP التليفون",
            host = ownIp,
            probes = NetworkScanner.SELF_TEST_PORTS.map { port ->
                NetworkScanner.probeTcp(ownIp, port, 800, network)
            },
            note = if (NetworkScanner.roundTripOk(ownIp)) {
                "تحويل الـ IP سليم: $ownIp ← ${NetworkScanner.intToIp(
                    NetworkScanner.ipToInt(ownIp) ?: 0,
                )}"
            } else {
                "خطأ في تحويل الـ IP: $ownIp ← ${NetworkScanner.intToIp(
                    NetworkScanner.ipToInt(ownIp) ?: 0,
                )}"
            },
        )

        // 4) النطاق المحسوب حوالين التليفون.
        val range = NetworkScanner.hostRange(ownIp, prefixLength)
        if (range.isNotEmpty()) {
            out += NetworkScanner.SelfTestResult(
                label = "النطاق المحسوب",
                host = ownIp,
                probes = emptyList(),
                note = "${range.first()} – ${range.last()} (${range.size})",
            )
        }
    }

    // 5) الراوتر.
    if (gatewayIp != null) {
        out += NetworkScanner.SelfTestResult(
            label = "الـ Gateway",
            host = gatewayIp,
            probes = NetworkScanner.SELF_TEST_PORTS.map { port ->
                NetworkScanner.probeTcp(gatewayIp, port, 800, network)
            },
        )
    }

    return out
}
