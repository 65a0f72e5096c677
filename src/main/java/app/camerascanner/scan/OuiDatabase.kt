/*
 * Looks up a vendor name from the first three bytes of a MAC address, so a caller can tell camera
 * makers from router or access point makers. vendorOf takes the first eight characters, uppercases
 * them and looks them up in the merged table of both lists, so input must use the same
 * colon-separated form as the keys. It returns null for an unknown prefix. isAccessPointVendor
 * then checks the returned name against the access point brand set, and gives false for null or
 * for a camera vendor.
 */
package app.camerascanner.scan

/**
 * قاعدة OUI (أول 3 بايتات من MAC) لتمييز **كاميرا** عن **راوتر/نقطة وصول**.
 *
 * قاعدة مضغوطة (مش كاملة بكلياتها). مقارنة case-insensitive.
 */
object OuiDatabase {

    /** أرقام OUI (أول 8 حارف، مع :) → الشركة. ماركات كاميرات معروفة. */
    private val CAMERA_OUIS: Map<String, String> = mapOf(
        // Hikvision
        "C0:56:E3" to "Hikvision",
        "BC:AD:28" to "Hikvision",
        "28:57:BE" to "Hikvision",
        "64:DB:8B" to "Hikvision",
        // Dahua
        "3C:EF:8C" to "Dahua",
        "4C:11:BF" to "Dahua",
        "90:02:A9" to "Dahua",
        "E0:50:8B" to "Dahua",
    )

    /**
     * ماركات الراوترات / نقاط الوصول / الموزعات (TP-Link, Ubiquiti, MikroTik, Cisco,
     * D-Link, Netgear). مش كاميرات.
     */
    private val AP_OUIS: Map<String, String> = mapOf(
        // TP-Link
        "14:CC:20" to "TP-Link",
        "50:C7:BF" to "TP-Link",
        "60:E3:27" to "TP-Link",
        "98:DA:C4" to "TP-Link",
        "A4:2B:B0" to "TP-Link",
        "C0:25:E9" to "TP-Link",
        // Ubiquiti
        "04:18:D6" to "Ubiquiti",
        "24:A4:3C" to "Ubiquiti",
        "44:D9:E7" to "Ubiquiti",
        "68:72:51" to "Ubiquiti",
        "74:83:C2" to "Ubiquiti",
        "78:8A:20" to "Ubiquiti",
        "B4:FB:E4" to "Ubiquiti",
        "DC:9F:DB" to "Ubiquiti",
        // MikroTik
        "4C:5E:0C" to "MikroTik",
        "6C:3B:6B" to "MikroTik",
        "D4:CA:6D" to "MikroTik",
        "E4:8D:8C" to "MikroTik",
        "CC:2D:E0" to "MikroTik",
        "48:A9:8A" to "MikroTik",
        // Cisco
        "00:1B:2A" to "Cisco",
        "00:1D:45" to "Cisco",
        "00:1E:49" to "Cisco",
        "00:22:55" to "Cisco",
        // D-Link
        "00:05:5D" to "D-Link",
        "00:0D:88" to "D-Link",
        "00:0F:3D" to "D-Link",
        "00:13:46" to "D-Link",
        "00:15:E9" to "D-Link",
        "1C:7E:E5" to "D-Link",
        "28:10:7B" to "D-Link",
        // Netgear
        "00:09:5B" to "Netgear",
        "00:0F:B5" to "Netgear",
        "00:14:6C" to "Netgear",
        "00:18:4D" to "Netgear",
        "00:1B:2F" to "Netgear",
        "00:22:3F" to "Netgear",
        "20:4E:7F" to "Netgear",
        "44:94:FC" to "Netgear",
    )

    /**
     * Map addition keeps the entries of both tables; if a prefix were listed in both, the access
     * point entry would win, because the right-hand map overrides the left. The keys shown here do
     * not overlap.
     */
    private val ALL_OUIS: Map<String, String> = CAMERA_OUIS + AP_OUIS

    /** أسماء ماركات الراوترات / نقاط الوصول / الموزعات. */
    private val AP_VENDORS: Set<String> = setOf(
        "TP-Link", "Ubiquiti", "MikroTik", "Cisco", "D-Link", "Netgear",
    )

    /** بيرجع اسم الشركة للـ OUI، أو null.لو مش في قاعدتنا. */
    fun vendorOf(mac: String): String? = ALL_OUIS[mac.take(8).uppercase()]

    /** بيرجع صحيح لو الشركة دي أحد ماركات الراوترات/الموزعات/نقاط الوصول. */
    fun isAccessPointVendor(vendor: String?): Boolean = vendor in AP_VENDORS
}
