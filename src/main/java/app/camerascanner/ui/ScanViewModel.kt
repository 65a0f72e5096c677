/*
 * Holds the network scan state the Scanner, IP map and Report screens share: Wi-Fi info, the
 * devices found (one per IP, merged across probes, mDNS and WS-Discovery, sorted by tag priority),
 * progress, diagnostics and self-test results. Scans and the self-test run in viewModelScope.
 */
package app.camerascanner.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.camerascanner.model.Device
import app.camerascanner.model.priority
import app.camerascanner.scan.NetworkScanner
import app.camerascanner.scan.ScanDiagnostics
import app.camerascanner.scan.ScanEvent
import app.camerascanner.scan.WifiNetworkInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ScanViewModel(app: Application) : AndroidViewModel(app) {
    var devices by mutableStateOf<List<Device>>(emptyList()); private set
    var scanning by mutableStateOf(false); private set
    var scanned by mutableIntStateOf(0); private set
    var total by mutableIntStateOf(0); private set
    var wifiInfo by mutableStateOf<WifiNetworkInfo?>(null); private set
    var diagnostics by mutableStateOf<ScanDiagnostics?>(null); private set
    var selfTestResults by mutableStateOf<List<NetworkScanner.SelfTestResult>?>(null); private set
    var selfTestRunning by mutableStateOf(false); private set
    private var job: Job? = null

    fun refreshWifi() {
        wifiInfo = runCatching { NetworkScanner.getWifiInfo(getApplication()) }.getOrNull()
    }

    fun startScan() {
        if (scanning) return
        refreshWifi()
        val info = wifiInfo ?: return
        devices = emptyList(); diagnostics = null; scanned = 0; total = 0
        scanning = true
        job = viewModelScope.launch {
            try {
                NetworkScanner.scan(getApplication(), info).collect { e ->
                    when (e) {
                        is ScanEvent.Progress -> { scanned = e.scanned; total = e.total }
                        is ScanEvent.DeviceFound -> add(e.device)
                        is ScanEvent.Finished -> diagnostics = e.diagnostics
                    }
                }
            } finally {
                scanning = false
            }
        }
    }

    fun stopScan() {
        job?.cancel()
        scanning = false
    }

    fun runSelfTest() {
        if (selfTestRunning) return
        refreshWifi()
        val info = wifiInfo ?: WifiNetworkInfo(null, null, null, null, 0, false)
        selfTestRunning = true
        viewModelScope.launch {
            try { selfTestResults = NetworkScanner.selfTest(info) } finally { selfTestRunning = false }
        }
    }

    /** Re-sorts after a tag change, since a preset tag changes a device's rank. */
    fun refreshTags() { devices = sorted(devices) }

    /** Joins a newly found record with what is known for its IP: ports unite, names and flags fill in, the more specific type wins. */
    private fun add(d: Device) {
        val old = devices.firstOrNull { it.ip == d.ip }
        val merged = if (old == null) d else {
            val ports = (old.openPorts + d.openPorts).distinct().sorted()
            old.copy(
                mac = old.mac ?: d.mac,
                vendor = old.vendor ?: d.vendor,
                openPorts = ports,
                type = minOf(old.type, d.type, compareBy { priority(it) }),
                rtspAlive = old.rtspAlive || d.rtspAlive,
                mdnsName = old.mdnsName ?: d.mdnsName,
                noOpenPorts = ports.isEmpty(),
            )
        }
        devices = sorted(devices.filter { it.ip != d.ip } + merged)
    }

    private fun sorted(list: List<Device>): List<Device> = list.sortedWith(
        compareBy<Device> { DeviceTags.displayPriority(getApplication(), it) }.thenBy { NetworkScanner.ipToInt(it.ip)?.toUInt() },
    )
}
