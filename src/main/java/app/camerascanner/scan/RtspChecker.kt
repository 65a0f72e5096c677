/*
 * Confirms that a host speaks RTSP by connecting to port 554, sending an OPTIONS request and
 * reading up to 64 bytes. It returns true only if the reply begins with RTSP/, and false for an
 * unresolvable host, a refusal, a timeout or any other error.
 */
package app.camerascanner.scan

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.withTimeout

/** فحص رقيق لمنفذ RTSP (554) عشان نوثّق إن الـ IP = كاميرا فعلاً. */
object RtspChecker {
    /** True لو الـ IP بيرد على RTSP على منفذ 554 (يعني الكاميرا شغالة). */
    suspend fun isAlive(host: String, timeoutMs: Int = 500): Boolean =
        try {
            withTimeout(timeoutMs.toLong()) {
                val addr = NetworkScanner.ipToAddress(host) ?: return@withTimeout false
                Socket().use { s ->
                    s.connect(InetSocketAddress(addr, 554), timeoutMs)
                    // القراءة البلوكينج مش بتتلغي بالـ withTimeout، فلازم لها مهلة هي كمان.
                    s.soTimeout = timeoutMs
                    val opts = "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n"
                    s.getOutputStream().write(opts.toByteArray())
                    val buf = ByteArray(64)
                    val n = s.getInputStream().read(buf)
                    n > 0 && String(buf, 0, n).startsWith("RTSP/")
                }
            }
        } catch (_: Exception) {
            // Timeout cancellation is also an Exception, so an expired limit yields false.
            false
        }
}
