/*
 * A device found on the network, with functions for a sort rank and an Arabic display label for
 * each device type, and a control-panel URL picked from a device's open ports.
 */
package app.camerascanner.model

/** جهاز مكتشف على الشبكة */
data class Device(
    val ip: String,
    val mac: String?,
    val vendor: String?,
    val openPorts: List<Int>,
    val type: DeviceType,
    val rtspAlive: Boolean = false,
    val mdnsName: String? = null,
    val noOpenPorts: Boolean = false,
)

/** أولوية الترتيب: العلامات التجارية أولاً */
fun priority(type: DeviceType): Int = when (type) {
    // Lower value sorts first, e.g. HIKVISION (0) before ROUTER (3); each enum constant has its
    // own rank.
    DeviceType.HIKVISION -> 0
    DeviceType.DAHUA -> 1
    DeviceType.CAMERA -> 2
    DeviceType.ROUTER -> 3
    DeviceType.ACCESS_POINT -> 4
    DeviceType.COMPUTER -> 5
    DeviceType.WEB -> 6
    DeviceType.PRINTER -> 7
    DeviceType.MOBILE -> 8
    DeviceType.GENERIC -> 9
}

fun label(type: DeviceType): String = when (type) {
    DeviceType.HIKVISION -> "كاميرا / NVR هيكفيجن"
    DeviceType.DAHUA -> "كاميرا / NVR داهوا"
    DeviceType.CAMERA -> "كاميرا (RTSP)"
    DeviceType.ROUTER -> "راوتر"
    DeviceType.ACCESS_POINT -> "أكسس بوينت"
    DeviceType.COMPUTER -> "كمبيوتر"
    DeviceType.WEB -> "جهاز ويب (لوحة تحكم)"
    DeviceType.PRINTER -> "طابعة"
    DeviceType.MOBILE -> "موبايل"
    DeviceType.GENERIC -> "جهاز عام"
}

/** رابط لوحة التحكم للجهاز إن توفّر منفذ HTTP(S) مفتوح */
fun webUrl(device: Device): String? = with(device) { when {
    443 in openPorts -> "https://$ip"
    80 in openPorts -> "http://$ip"
    8080 in openPorts -> "http://$ip:8080"
    8000 in openPorts -> "http://$ip:8000"
    8899 in openPorts -> "http://$ip:8899"
    else -> null
} }
