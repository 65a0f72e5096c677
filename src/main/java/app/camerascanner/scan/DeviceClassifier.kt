/*
 * Assigns each scanned host exactly one DeviceType through a chain of checks in classify, where
 * the first rule that matches returns, so reordering checks changes results for hosts that fit
 * several rules. Vendor matching is case-insensitive substring search over fixed name lists, and
 * port matching is set membership against fixed port sets. Access-point detection defers to
 * OuiDatabase.isAccessPointVendor.
 */
package app.camerascanner.scan

import app.camerascanner.model.DeviceType

/**
 * Classifies a host into a [DeviceType].
 *
 * Order of checks:
 *   1. Gateway address            => ROUTER
 *   2. Vendor string              => HIKVISION / DAHUA / CAMERA
 *   3. Port signatures            — 37777 or 34567 => DAHUA, 8000 or 9010 => HIKVISION, 554 => CAMERA
 *   4. Phone vendors              => MOBILE
 *   5. Service ports              => COMPUTER / PRINTER / ACCESS_POINT / WEB
 *   6. Otherwise                  => GENERIC
 */
object DeviceClassifier {

    // Substring (lowercase) -> devices from these vendors are almost certainly phones.
    private val PHONE_VENDORS = listOf(
        "apple", "samsung", "xiaomi", "redmi", "oppo", "vivo", "huawei", "honor",
        "realme", "oneplus", "infinix", "tecno", "itel", "nokia", "motorola",
        "meizu", "google", "sony", "lenovo", "tcl", "alcatel", "zte", "lava",
    )

    // Substring (lowercase) -> CCTV / surveillance manufacturers.
    private val CAMERA_VENDORS = listOf(
        "hikvision", "dahua", "axis", "uniview", "foscam", "reolink", "amcrest",
        "vivotek", "bosch", "avtech", "swann", "lorex", "annke", "ezviz", "imou",
        "tiandy", "zosi", "hanwha", "xiongmai", "tvt", "cpplus", "besder",
    )

    /**
     * Consulted by both the access-point check and the final WEB check.
     */
    private val WEB_PORTS = setOf(80, 443, 8080, 8443, 8000, 8899) // common admin/HTTP ports
    /**
     * Only used when no gateway IP is supplied, to guess a router at an address ending in ".1".
     */
    private val GATEWAY_PORTS = setOf(80, 443, 8080, 8443)         // small admin set found on routers
    private val WINDOWS_PORTS = setOf(135, 139, 445, 3389)         // NetBIOS / SMB / RDP
    private val PRINTER_PORTS = setOf(515, 631, 9100)              // LPD / IPP / raw print

    /**
     * Example of first-match order: a host with a Samsung vendor and port 445 open is MOBILE,
     * because phone vendors are tested before the service ports.
     */
    fun classify(
        ip: String,
        openPorts: List<Int>,
        mac: String?,
        vendor: String?,
        gatewayIp: String?,
    ): DeviceType {
        // Collapses duplicate ports and makes each membership test a set lookup.
        val ports = openPorts.toSet()
        // Lowercased once so every substring test below ignores case; "HIKVISION Digital" becomes
        // "hikvision digital".
        val vendorLc = vendor.orEmpty().trim().lowercase()

        // --- 1. The known gateway is always a router. ---------------------------
        // This must beat every signature below.
        if (gatewayIp != null && ip == gatewayIp) return DeviceType.ROUTER
        if (gatewayIp == null && ip.endsWith(".1") && ports.any { it in GATEWAY_PORTS }) {
            return DeviceType.ROUTER
        }

        // --- 2. Authoritative vendor identity (tells the two brands apart). ----
        if ("hikvision" in vendorLc) return DeviceType.HIKVISION
        // Both brands also appear in CAMERA_VENDORS, so these tests must precede that list to keep
        // the brand-specific type.
        if ("dahua" in vendorLc) return DeviceType.DAHUA

        // --- 3. Other surveillance vendors. -------------------------------------
        if (vendorLc.isNotEmpty() && CAMERA_VENDORS.any { it in vendorLc }) {
            return DeviceType.CAMERA
        }

        // --- 4. Strong port signatures. -----------------------------------------
        if (37777 in ports || 34567 in ports) return DeviceType.DAHUA
        // Port 8000 is also in WEB_PORTS, so any host with 8000 open returns HIKVISION here and
        // never reaches the later web checks.
        if (8000 in ports || 9010 in ports) return DeviceType.HIKVISION
        // Port 554 alone gives the plain CAMERA type; a host with 554 and 37777 is DAHUA because
        // the tests above run first.
        if (554 in ports) return DeviceType.CAMERA

        // --- 5. Phone vendors, checked after the camera-port tests. --------------
        if (vendorLc.isNotEmpty() && PHONE_VENDORS.any { it in vendorLc }) return DeviceType.MOBILE

        // --- 6. Devices identified by the services they expose. ------------------
        // Desktop/laptop: NetBIOS / SMB / RDP.
        if (ports.any { it in WINDOWS_PORTS }) return DeviceType.COMPUTER
        // Printer: LPD / IPP / raw printing.
        if (ports.any { it in PRINTER_PORTS }) return DeviceType.PRINTER

        // --- 7. Access point: known AP manufacturer exposing an admin interface. --
        if (OuiDatabase.isAccessPointVendor(vendor.orEmpty().trim()) && ports.any { it in WEB_PORTS }) {
            // The vendor is passed trimmed but in its original case, unlike the lowercased copy
            // used above.
            return DeviceType.ACCESS_POINT
        }

        // --- 8. Something with a web UI is, at minimum, a networked web device. ---
        if (ports.any { it in WEB_PORTS }) return DeviceType.WEB

        // Reached when nothing matched, for example a host whose only open port is 22 and whose
        // vendor is unrecognised.
        return DeviceType.GENERIC
    }
}
