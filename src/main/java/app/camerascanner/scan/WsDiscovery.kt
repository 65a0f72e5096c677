/*
 * Sends one multicast Probe datagram from an ephemeral UDP socket, then listens until a deadline
 * and turns each reply into a Found entry keyed by IP. A reply's IP comes from the first http(s)
 * URL with a dotted-quad host, or else from the packet's sender address. Its name comes from a
 * Name element, or else from a name or hardware scope. A later reply from the same IP replaces the
 * earlier one but keeps its first position in the map, and the socket is closed in finally on
 * every path.
 */
package app.camerascanner.scan

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * WS-Discovery (ONVIF) - sends a SOAP Probe to the multicast group 239.255.255.250:3702
 * for `dn:NetworkVideoTransmitter` (ONVIF cameras). Devices answer with their XAddrs
 * (e.g. http://<ip>/onvif/device_service). Results are keyed by IP; whatever was
 * collected before an error is still returned.
 */
object WsDiscovery {

    data class Found(val ip: String, val name: String?)

    private const val GROUP = "239.255.255.250"
    private const val PORT = 3702

    private const val PROBE_TEMPLATE = """<?xml version="1.0" encoding="UTF-8"?>
<e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope"
  xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing"
  xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"
  xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
  <e:Header>
    <w:MessageID>uuid:MESSAGE_ID</w:MessageID>
    <w:To e:mustUnderstand="true">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>
    <w:Action e:mustUnderstand="true">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>
  </e:Header>
  <e:Body>
    <d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe>
  </e:Body>
</e:Envelope>"""

    private val IP_IN_URL = Regex("""https?://([0-9]{1,3}(?:\.[0-9]{1,3}){3})""")
    /**
     * Matches a Name element with or without a namespace prefix and captures 1 to 80 characters of
     * text up to the next '<'.
     */
    private val NAME_TAG = Regex("""<(?:[A-Za-z0-9]+:)?Name[^>]*>([^<]{1,80})<""")
    private val SCOPE_TAG = Regex("""onvif://www\.onvif\.org/(?:name|hardware)/([^<\s]+)""")

    fun discover(durationMs: Long = 2500): List<Found> {
        val out = LinkedHashMap<String, Found>()
        var sock: DatagramSocket? = null
        return try {
            val msgId = UUID.randomUUID().toString()
            val data = PROBE_TEMPLATE.replace("MESSAGE_ID", msgId).toByteArray()
            val group = InetAddress.getByName(GROUP)
            // The 400 ms receive timeout lets the loop recheck the deadline, so listening runs
            // past durationMs by at most about one timeout.
            sock = DatagramSocket().apply { soTimeout = 400; broadcast = true }
            sock.send(DatagramPacket(data, data.size, group, PORT))

            val deadline = System.currentTimeMillis() + durationMs
            val buf = ByteArray(8192)
            while (System.currentTimeMillis() < deadline) {
                val p = DatagramPacket(buf, buf.size)
                // A timeout only restarts the loop, while any other receive error stops listening
                // and keeps the replies gathered so far.
                try { sock.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                // The bytes are decoded with the platform default charset, and only the first
                // p.length bytes of the shared buffer are read.
                val xml = String(p.data, 0, p.length)
                val ip = IP_IN_URL.find(xml)?.groupValues?.get(1)
                    ?: p.address?.hostAddress
                    ?: continue
                val nm = (NAME_TAG.find(xml)?.groupValues?.get(1)
                    ?: SCOPE_TAG.find(xml)?.groupValues?.get(1)?.replace("%20", " "))
                    ?.trim()?.takeIf { it.isNotBlank() }?.take(40)
                out[ip] = Found(ip, nm)
            }
            out.values.toList()
        } catch (_: Exception) {
            out.values.toList()
        } finally {
            try { sock?.close() } catch (_: Exception) { }
        }
    }
}
