package app.camerascanner.scan

/** نتيجة فحص منفذ واحد. */
data class ProbeResult(
    val host: String,
    val port: Int,
    val open: Boolean,
    val error: String?,
    /** true = الجهاز رفض الاتصال (يعني الـ IP عليه جهاز فعلاً). */
    val refused: Boolean = false,
)
