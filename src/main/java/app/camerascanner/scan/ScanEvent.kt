/*
 * Scan events: progress counts, each device found, and a final event carrying the diagnostics.
 */
package app.camerascanner.scan

import app.camerascanner.model.Device

sealed interface ScanEvent {
    data class Progress(val scanned: Int, val total: Int) : ScanEvent
    data class DeviceFound(val device: Device) : ScanEvent
    data class Finished(val diagnostics: ScanDiagnostics) : ScanEvent
}
