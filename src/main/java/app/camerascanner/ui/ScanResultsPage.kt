/*
 * Shows the results of a network scan as a filterable list of device cards, with the labels in
 * English or another language. Devices are sorted by display priority and then sorted into four
 * category tokens by categoryOf, which match the filter chip tokens. The filter chips, the list
 * and the "open first" action all work from that one sorted list. The selected filter lives with
 * the caller: chips only report a token through onFilterChange, and the page changes when the
 * caller passes the new filter back in.
 */
package app.camerascanner.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camerascanner.model.Device
import app.camerascanner.model.DeviceType

/**
 * The NVR tag is checked first, so a DAHUA or CAMERA device tagged "NVR" counts as "nvr", not
 * "cameras". Every device gets exactly one of the four tokens.
 */
fun categoryOf(context: Context, device: Device): String {
    return when {
        DeviceTags.getRaw(context, device) == "NVR" -> "nvr"
        device.type == DeviceType.ROUTER -> "router"
        device.type == DeviceType.HIKVISION || device.type == DeviceType.DAHUA ||
            device.type == DeviceType.CAMERA -> "cameras"
        else -> "other"
    }
}

// Label for a filter chip; unknown tokens fall back to "Other"
private fun filterLabel(token: String, lang: String): String {
    // Any lang value other than "en" gets the non-English labels; "nvr" reads the same in both.
    val en = lang == "en"
    return when (token) {
        "router" -> if (en) "Router" else "راوتر"
        "all" -> if (en) "All" else "الكل"
        "nvr" -> "NVR"
        "cameras" -> if (en) "Cameras" else "كاميرات"
        else -> if (en) "Other" else "تاني"
    }
}

@Composable
fun ScanResultsPage(
    devices: List<Device>,
    lang: String,
    filter: String,
    onFilterChange: (String) -> Unit,
    onBack: () -> Unit,
    onScanAgain: () -> Unit,
    onOpenDevice: (Device) -> Unit,
) {
    val ctx = LocalContext.current
    val ar = lang != "en"
    // sortedBy is stable, so devices with equal priority keep the order they arrived in.
    val sorted = devices.sortedBy { DeviceTags.displayPriority(ctx, it) }
    // Counts cover every device whatever the filter, so the chips always show totals. Because each
    // device falls in one category, the four category counts add up to "all": for example, 5
    // devices split as 2 cameras, 1 nvr, 0 router and 2 other.
    val counts = mapOf(
        "all" to sorted.size,
        "cameras" to sorted.count { categoryOf(ctx, it) == "cameras" },
        "nvr" to sorted.count { categoryOf(ctx, it) == "nvr" },
        "router" to sorted.count { categoryOf(ctx, it) == "router" },
        "other" to sorted.count { categoryOf(ctx, it) == "other" },
    )
    // A filter token that categoryOf never returns matches nothing, which leads to the empty state
    // below.
    val shown = if (filter == "all") sorted else sorted.filter { categoryOf(ctx, it) == filter }

    Column(Modifier.fillMaxSize().background(appBg)) {
        // The subtitle counts all devices, not just the filtered ones.
        AppHeader(
            if (ar) "النتائج" else "Results",
            if (ar) "اتلقى ${ltr(devices.size.toString())} جهاز على الشبكة"
            else "Found ${ltr(devices.size.toString())} devices on the network",
            onBack, "‹",
        )

        // Filter row (segmented, with counts)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The chips always appear in this order; "all" first.
            listOf("all", "cameras", "nvr", "router", "other").forEach { f ->
                val selected = filter == f
                Surface(
                    modifier = Modifier.padding(end = 8.dp).clickable { onFilterChange(f) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) appBlue else Color.White,
                    shadowElevation = if (selected) 0.dp else 1.dp,
                ) {
                    // The "?: 0" fallback covers a token missing from counts, although all five
                    // tokens are in the map.
                    Text(
                        "${filterLabel(f, lang)}  ${ltr((counts[f] ?: 0).toString())}",
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) Color.White else appMuted,
                        fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // weight(1f) lets the list or the empty state take the leftover height, which keeps the
        // action bar pinned to the bottom.
        if (shown.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                EmptyState("\uD83D\uDCE1", if (ar) "مفيش أجهزة في التصنيف ده." else "No devices in this filter.",
                    if (ar) "غيّر التصنيف أو امسح الشبكة تاني." else "Pick another filter or scan again.")
            }
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // LazyColumn keys must be unique, so each ip should appear only once in shown.
                items(shown, key = { it.ip }) { d -> ResultCard(d, lang) { onOpenDevice(d) } }
                item { Spacer(Modifier.height(8.dp)) }
            }
        }

        // Bottom actions
        Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 10.dp) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                PrimaryButton(if (ar) "امسح تاني" else "Scan again", onClick = onScanAgain)
                // This button is hidden when the list is empty, because first() would throw on an
                // empty list. Otherwise it opens the top device in the current sorted, filtered
                // order.
                if (shown.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton(
                        if (ar) "افتح أول جهاز" else "Open first device",
                        onClick = { onOpenDevice(shown.first()) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ResultCard(device: Device, lang: String, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Supplies the localized pill texts for "no open ports" and "RTSP working".
    val t = AppStrings.of(lang)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { onClick() },
        shape = RoundedCornerShape(18.dp), color = Color.White,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ltr(device.ip), color = appInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(2.dp))
                Text(DeviceTags.displayLabel(ctx, device, lang), color = appMuted, fontSize = 12.5.sp)
                // The MAC line and the spacer above it are added only when a MAC is known.
                device.mac?.let { Spacer(Modifier.height(2.dp)); Text(ltr(it), color = Color(0xFF94A3B8), fontSize = 11.5.sp) }
                Spacer(Modifier.height(7.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (device.openPorts.isEmpty()) {
                        Pill(t.noOpenPorts, appTint, appBlueDark)
                    } else {
                        // At most the first four ports are shown, each converted to Int before it
                        // is turned into text.
                        device.openPorts.take(4).forEach { p ->
                            Pill(ltr(p.toInt().toString()), Color(0xFFF1F5FD), Color(0xFF475569))
                        }
                    }
                    // The RTSP pill is added after the port pills, or after the "no open ports"
                    // pill, rather than in place of them.
                    if (device.rtspAlive) Pill(t.rtspWorking, appOkBg, appOkFg)
                }
            }
            Spacer(Modifier.width(8.dp))
            Text("‹", color = Color(0xFFC3CFE6), fontSize = 20.sp)
        }
    }
}
