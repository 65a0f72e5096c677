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
