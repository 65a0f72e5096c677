/*
 * Draws a grid with one tile per host address of the phone's current subnet, coloured by whether
 * that address is in use. The subnet comes from the view model's connection info. Used addresses
 * are the union of devices found by the scan and non-zero entries in the ARP cache. Tapping a used
 * tile, or the phone's own tile, builds or looks up a Device and opens it in a detail dialog.
 * Opening the screen refreshes the connection and starts a scan only when no devices are known and
 * no scan is running.
 */
package app.camerascanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import app.camerascanner.model.Device
import app.camerascanner.scan.ArpTable
import app.camerascanner.scan.DeviceClassifier
import app.camerascanner.scan.NetworkScanner
import app.camerascanner.scan.OuiDatabase

/**
 * MAC value that marks an ARP entry as incomplete; entries carrying it are dropped before counting
 * used addresses.
 */
private const val ZERO_MAC = "00:00:00:00:00:00"

/**
 * Shows every host address of the current subnet as a tile, marking used,
 * free and the phone's own address.
 */
@Composable
internal fun IpMapScreen(
    lang: String,
    navController: NavController,
    viewModel: ScanViewModel,
) {
    // Any language code other than "en" selects the Arabic strings, so an unknown code also gets
    // Arabic.
    val ar = lang != "en"

    // Re-read the connection each time the screen opens and start a scan
    // if nothing has been found yet.
    LaunchedEffect(Unit) {
        viewModel.refreshWifi()
        // Guarding on both conditions keeps a return visit from restarting a scan that is running
        // or has already found devices.
        if (viewModel.devices.isEmpty() && !viewModel.scanning) {
            viewModel.startScan()
        }
    }

    val wifi = viewModel.wifiInfo
    // The phone's own address; it also keys the host-range cache so a new address rebuilds the
    // grid.
    val ownHost = wifi?.ip

    // Every host address of the current subnet; empty without a network address.
    val derivedHosts = remember(ownHost, wifi?.prefixLength) {
        // Both the address and the connection info must be present; otherwise the grid is empty
        // and the retry card is shown instead.
        if (ownHost == null || wifi == null) {
            emptyList()
        } else {
            NetworkScanner.hostRange(ownHost, wifi.prefixLength)
        }
    }

    // Incomplete ARP entries carry the zero MAC; skip them.
    val arp = remember(viewModel.devices, viewModel.scanning) {
        // Keying on the device list and the scanning flag re-reads the ARP cache as results arrive
        // and again when a scan finishes. The map goes from IP to MAC.
        ArpTable.read().filterValues { it != ZERO_MAC }
    }

    val liveByIp = remember(viewModel.devices) {
        // When two devices share an IP, associateBy keeps the later one.
        viewModel.devices.associateBy(Device::ip)
    }

    // An address counts as used when the scan found it or the ARP cache knows it.
    val usedSet = remember(derivedHosts, liveByIp, arp) {
        // Only addresses inside the subnet are counted, so a scan or ARP hit outside the range
        // never inflates the used count. An address known to both sources counts once.
        derivedHosts.filter { it in liveByIp || it in arp }.toSet()
    }
    // Example: 254 hosts with 30 used leaves 224 free. The value is clamped so it never goes below
    // zero.
    val freeCount = (derivedHosts.size - usedSet.size).coerceAtLeast(0)

    // The device whose details are shown after tapping a tile.
    var openDevice by remember { mutableStateOf<Device?>(null) }

    // Scanned devices win; ARP-only entries get a minimal record.
    fun deviceAt(ip: String): Device {
        // A scanned device is returned unchanged, keeping its ports and type. Otherwise the ARP
        // MAC, if any, supplies the vendor, and the classifier works without open ports.
        liveByIp[ip]?.let { return it }
        val mac = arp[ip]
        val vendor = mac?.let(OuiDatabase::vendorOf)
        val type = DeviceClassifier.classify(
            ip = ip,
            openPorts = emptyList(),
            mac = mac,
            vendor = vendor,
            gatewayIp = wifi?.gateway,
        )
        // The record has no ports. For the phone's own tile with no ARP entry,
        // both MAC and vendor are null.
        return Device(
            ip = ip,
            mac = mac,
            vendor = vendor,
            openPorts = emptyList(),
            type = type,
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(appBg),
        horizontalAlignment = Alignment.Start,
    ) {
        AppHeader(
            title = if (ar) "خريطة العناوين" else "Address map",
            subtitle = if (ar) {
                "شوف الفاضي والمستخدم في الشبكة واختار IP لكاميرا جديدة"
            } else {
                "See which addresses are free and pick one for a new camera"
            },
            onBack = { navController.popBackStack() },
            "‹",
        )

        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Without a host range, only the retry card shows. Retrying refreshes the connection
            // info, which re-keys the host range when the address or prefix changes.
            if (derivedHosts.isEmpty()) {
                AppCard {
                    Text(
                        if (ar) {
                            "مش قادر أقرأ شبكة التليفون. اتأكد إنك متوصل بالواي فاي أو الإيثرنت وجرّب تاني."
                        } else {
                            "Can't read the phone's network. Check the Wi-Fi or Ethernet connection and try again."
                        },
                        color = appInk,
                        fontSize = 14.sp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                SecondaryButton(
                    if (ar) "جرّب تاني" else "Try again",
                    onClick = { viewModel.refreshWifi() },
                )
            } else {
                // Subnet header.
                AppCard {
                    Text(
                        if (ar) "الشبكة اللي بتتفرّج عليها" else "The subnet listed",
                        color = appMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        wifi?.let { "${it.ip}/${it.prefixLength}" } ?: "—",
                        color = appInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(12.dp))

                    // Used / free / total counts.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each triple holds the number, its label and its colour. Each column gets
                        // equal weight, so the three share the row evenly.
                        listOf(
                            Triple(usedSet.size.toString(), if (ar) "عليها أجهزة" else "occupied", UsedGreen),
                            Triple(freeCount.toString(), if (ar) "فاضية" else "free", appInk),
                            Triple(derivedHosts.size.toString(), if (ar) "إجمالي" else "total", appMuted),
                        ).forEach { (value, hint, color) ->
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    value,
                                    color = color,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    hint,
                                    color = appMuted,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))

                // The address grid.
                AppCard {
                    Text(
                        if (ar) {
                            "اضغط على أي عنوان مستخدم تفتح تفاصيل الجهاز."
                        } else {
                            "Tap any used address to open the device."
                        },
                        color = appMuted,
                        fontSize = 11.5.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Keep the grid left-to-right in every locale.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            // Ten tiles per row; a list of 254 hosts gives 25 full rows and a last
                            // row of 4.
                            derivedHosts.chunked(10).forEach { rowHosts ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    rowHosts.forEach { host ->
                                        val used = host in usedSet
                                        // Compared with the same address the grid was built from,
                                        // so at most one tile matches.
                                        val self = host == wifi?.ip
                                        AddressSquare(
                                            text = host.substringAfterLast('.'),
                                            used = used,
                                            self = self,
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f),
                                            onClick = if (used || self) {
                                                {
                                                    openDevice = deviceAt(host)
                                                }
                                            } else {
                                                null
                                            },
                                        )
                                    }
                                    // Pad the last row of a partial network so tiles don't
                                    // stretch to fill the whole width.
                                    if (rowHosts.size < 10) {
                                        // Example: a row of 4 tiles gets a spacer of weight 6, so
                                        // each tile keeps one tenth of the width, like tiles in
                                        // full rows.
                                        Spacer(Modifier.weight((10 - rowHosts.size).toFloat()))
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Disabled while a scan runs, so startScan is only invoked from here when no scan
                // is in progress.
                SecondaryButton(
                    if (ar) "امسح الشبكة تاني" else "Scan the network again",
                    enabled = !viewModel.scanning,
                    onClick = { viewModel.startScan() },
                )
                Spacer(Modifier.height(18.dp))
            }
        }
    }

    // Details of the tapped address.
    openDevice?.let { selected ->
        DeviceDetailDialog(
            device = selected,
            lang = lang,
            onDismiss = { openDevice = null },
            // Labels are not shown on the map, so nothing to refresh.
            onLabelChanged = { },
        )
    }
}

/** A colour-coded square for one host; clickable when [onClick] is set. */
@Composable
internal fun AddressSquare(
    text: String,
    used: Boolean,
    self: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The own address is checked first, so it stays blue even when it is also in the used set.
    val bg = when {
        self -> SelfBlue
        used -> UsedGreen
        else -> FreeGrey
    }
    // Light text on the filled green and blue tiles; muted text on the pale free tile.
    val fg = if (used || self) Color.White else appMuted
    val shape = RoundedCornerShape(7.dp)
    // Clipping before the background and the click handler keeps both the fill and the touch
    // ripple inside the rounded corners.
    val base = modifier
        .aspectRatio(1f)
        .clip(shape)
        .background(bg)
    val tap = if (onClick != null) base.clickable(onClick = onClick) else base
    Box(
        modifier = tap,
        contentAlignment = Alignment.Center,
    ) {
        // Bold weight follows only the used flag, so an own tile that no scan or ARP entry covers
        // uses the medium weight.
        Text(
            text,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (used) FontWeight.ExtraBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

// Tile colours for used, free and own addresses.
private val UsedGreen = Color(0xFF15803D)
/**
 * Pale enough that free tiles use the muted text colour instead of white.
 */
private val FreeGrey = Color(0xFFE3EBF9)
private val SelfBlue = Color(0xFF2563EB)
