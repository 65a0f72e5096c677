/*
 * Holds the counters and error details from one network scan, with two derived properties that
 * read the first error kind and compare failures against port attempts.
 */
package app.camerascanner.scan

/**
 * Snapshot of what the network scan did, for display in the UI.
 */
data class ScanDiagnostics(
    val rangeLabel: String,
    val hostsScanned: Int,
    val portAttempts: Int,
    val openPorts: Int,
    val failures: Int,
    /** Failure kinds with their counts; the first entry is reported as the top kind. */
    val errorKinds: List<Pair<String, Int>>,
    /** One captured error message. */
    val sampleError: String?,
    val gateway: String?,
    val gatewayProbes: List<ProbeResult>,
    val mdnsServices: Int,
    /** Whether the scan was bound to the LAN network. */
    val boundToLan: Boolean,
    val bindError: String?,
    val elapsedMs: Long,
) {
    val topErrorKind: String? get() = errorKinds.firstOrNull()?.first
    /**
     * This is false when no port was tried, so 0 attempts never counts as total failure; 5
     * attempts with 5 failures gives true.
     */
    val allAttemptsFailed: Boolean get() = portAttempts > 0 && failures >= portAttempts
}
