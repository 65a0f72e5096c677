/*
 * Probes TCP ports 1..255 of one address and shows them as a grid that fills in as answers come
 * back: green for open, grey for closed or no answer, pale while not yet probed. Probing runs on
 * the IO dispatcher with at most 32 connections at a time and stops when the dialog leaves.
 */
package app.camerascanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.camerascanner.scan.NetworkScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

@Composable
fun PortGridDialog(ip: String, lang: String, onDismiss: () -> Unit) {
    val isAr = lang != "en"
    val ports = remember { (1..255).toList() }
    // port -> open; a port is absent until its probe returns.
    val results = remember(ip) { mutableStateMapOf<Int, Boolean>() }
    val done = remember(ip) { mutableIntStateOf(0) }

    LaunchedEffect(ip) {
        val sem = Semaphore(32)
        coroutineScope {
            for (port in ports) launch(Dispatchers.IO) {
                val open = sem.withPermit { NetworkScanner.probeTcp(ip, port, NetworkScanner.PROBE_TIMEOUT_MS, null).open }
                withContext(Dispatchers.Main) { results[port] = open; done.intValue++ }
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (isAr) "شبكة البورتات ${ltr(ip)}" else "Port grid $ip", color = appInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                val count = done.intValue
                Text(
                    if (isAr) "اتفحص ${ltr("$count/${ports.size}")}" else "Checked $count/${ports.size}",
                    color = appMuted, fontSize = 12.sp,
                )
                if (count < ports.size) LinearProgressIndicator(progress = { count / ports.size.toFloat() }, modifier = Modifier.fillMaxWidth())
                LazyVerticalGrid(
                    columns = GridCells.Fixed(10),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    items(ports) { port ->
                        val open = results[port]
                        val bg = when (open) { true -> Color(0xFF16A34A); false -> Color(0xFFE2E8F0); null -> Color(0xFFF8FAFC) }
                        Box(Modifier.aspectRatio(1f).background(bg, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
                            Text("$port", fontSize = 8.sp, color = if (open == true) Color.White else appMuted)
                        }
                    }
                }
                val openPorts = results.filterValues { it }.keys.sorted()
                Text(
                    when {
                        openPorts.isNotEmpty() -> (if (isAr) "البورتات المفتوحة: " else "Open ports: ") + ltr(openPorts.joinToString(", "))
                        count < ports.size -> if (isAr) "لسه بنفحص…" else "Still checking…"
                        else -> if (isAr) "مفيش بورتات مفتوحة من 1 لـ 255" else "No open ports in 1-255"
                    },
                    color = appInk, fontSize = 13.sp,
                )
                Spacer(Modifier.height(4.dp))
                PrimaryButton(if (isAr) "قفل" else "Close", onClick = onDismiss)
            }
        }
    }
}
