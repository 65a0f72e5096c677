/*
 * Lays out a list of host addresses as a grid of equal-width squares, flagging which are in use
 * and which matches the current Wi-Fi address. Clicks on used squares resolve a device with the
 * caller's lookup function and write it into the caller's state.
 */
package app.camerascanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.camerascanner.model.Device
import app.camerascanner.scan.WifiNetworkInfo

// Addresses render 8 per row; selecting a used address opens its device
// through the device state hoisted by the caller.
@Composable
internal fun AddressGrid(
    hosts: List<String>,
    usedIps: Set<String>,
    info: WifiNetworkInfo?,
    deviceByIp: Map<String, Device>,
    arp: Map<String, String>,
    openDevice: MutableState<Device?>,
    deviceAt: (Map<String, Device>, Map<String, String>, WifiNetworkInfo?, String) -> Device?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, 20 hosts give rows of 8, 8 and 4, and the last row gets 4 spacers.
        hosts.chunked(8).forEach { rowHosts ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement =
                    Arrangement.spacedBy(6.dp),
            ) {
                rowHosts.forEach { ip ->
                    val used = ip in usedIps
                    // With no network info this is false for every address, so none is marked
                    // reserved.
                    val self = ip == info?.ip
                    AddressSquare(
                        text = ip.substringAfterLast('.'),
                        used = used,
                        self = self,
                        modifier = Modifier.weight(1f),
                        // Only used addresses open a device.
                        onClick = if (used) {
                            // Keyed on the maps, info and ip, so the handler is rebuilt when any
                            // of them changes and never looks up stale data; a null result from
                            // the lookup clears the open device.
                            remember(deviceByIp, arp, info, ip) {
                                { openDevice.value = deviceAt(deviceByIp, arp, info, ip) }
                            }
                        } else null,
                    )
                }
                // Pad partial rows: squares stay equal width across the grid
                repeat(8 - rowHosts.size) {
                    // Same weight as a square, so each spacer takes exactly one square's width.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
