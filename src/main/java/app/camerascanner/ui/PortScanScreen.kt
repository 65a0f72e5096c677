/*
 * Checks a list of TCP ports on one address the user enters. The ports field takes a comma list
 * and/or ranges ("80,554,8000-8010"). Scan validates both fields, showing the field's error and
 * scanning nothing when one is wrong, then probes the ports on the IO dispatcher, 32 at a time,
 * listing each result as it arrives. Stop cancels the job.
 */
package app.camerascanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import app.camerascanner.scan.NetworkScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

private val HOST_NAME = Regex("""^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$""")

/** Dotted IPv4, or a host name that is not made of digits and dots only. */
private fun validAddress(s: String): Boolean =
    if (s.all { it.isDigit() || it == '.' }) NetworkScanner.roundTripOk(s) else HOST_NAME.matches(s)

/** "80, 554,8000-8010" -> distinct ports in order; null when empty or any part is not a port/range. */
private fun parsePorts(s: String): List<Int>? {
    val parts = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    val out = LinkedHashSet<Int>()
    for (p in parts) {
        val a = p.substringBefore('-').trim().toIntOrNull() ?: return null
        val b = if ('-' in p) p.substringAfter('-').trim().toIntOrNull() ?: return null else a
        if (a !in 1..65535 || b !in 1..65535 || a > b) return null
        out.addAll(a..b)
    }
    return out.toList()
}

@Composable
fun PortScanScreen(lang: String, nav: NavController) {
    val isAr = lang != "en"
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var host by remember { mutableStateOf("") }
    var portsText by remember { mutableStateOf("21,22,23,80,443,554,8000,8080,8554,37777") }
    var hostError by remember { mutableStateOf(false) }
    var portsError by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<Job?>(null) }
    var total by remember { mutableStateOf(0) }
    // (port, open) in the order the answers arrive.
    val results = remember { mutableStateListOf<Pair<Int, Boolean>>() }
    val running = job != null

    // Prefills the gateway like the ping screen; failures leave the field blank.
    LaunchedEffect(Unit) {
        if (host.isEmpty()) {
            try { val w = NetworkScanner.getWifiInfo(context); host = w.gateway ?: w.ip ?: "" } catch (_: Exception) {}
        }
    }

    Column(Modifier.fillMaxSize().background(appBg)) {
        AppHeader(
            title = if (isAr) "فحص البورتات" else "Port scan",
            subtitle = if (isAr) "شوف أنهي بورتات مفتوحة على الجهاز" else "See which ports a device has open",
            onBack = { nav.popBackStack() },
        )
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            AppCard {
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it.trim(); hostError = false },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !running,
                    isError = hostError,
                    label = { FieldLabel(if (isAr) "عنوان الجهاز" else "Device address") },
                    placeholder = { Text("192.168.1.1") },
                    supportingText = if (hostError) {
                        { Text(if (isAr) "اكتب IP صحيح أو اسم جهاز" else "Enter a valid IP or host name") }
                    } else null,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = portsText,
                    onValueChange = { portsText = it; portsError = false },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running,
                    isError = portsError,
                    label = { FieldLabel(if (isAr) "البورتات" else "Ports") },
                    placeholder = { Text("80,554,8000-8010") },
                    supportingText = if (portsError) {
                        { Text(if (isAr) "بورتات من 1 لـ 65535 بفاصلة، أو مدى زي 1-1024" else "Ports 1-65535, comma separated, or ranges like 1-1024") }
                    } else null,
                )
                Spacer(Modifier.height(10.dp))
                if (running) {
                    SecondaryButton(if (isAr) "وقّف" else "Stop", onClick = { job?.cancel() })
                } else {
                    PrimaryButton(if (isAr) "افحص" else "Scan", onClick = {
                        val target = host.trim()
                        val ports = parsePorts(portsText)
                        hostError = !validAddress(target)
                        portsError = ports == null
                        if (hostError || ports == null) return@PrimaryButton
                        results.clear(); total = ports.size
                        job = scope.launch {
                            try {
                                val sem = Semaphore(32)
                                coroutineScope {
                                    for (port in ports) launch(Dispatchers.IO) {
                                        val open = sem.withPermit { NetworkScanner.probeTcp(target, port, 800, null).open }
                                        withContext(Dispatchers.Main) { results.add(port to open) }
                                    }
                                }
                            } finally {
                                job = null
                            }
                        }
                    })
                }
                if (total > 0) {
                    Spacer(Modifier.height(10.dp))
                    val openCount = results.count { it.second }
                    Text(
                        if (isAr) "اتفحص ${ltr("${results.size}/$total")} · مفتوح ${ltr("$openCount")}"
                        else "Checked ${results.size}/$total · open $openCount",
                        color = if (openCount > 0) Color(0xFF16A34A) else appMuted,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        if (results.isEmpty()) {
            Text(
                text = if (running) { if (isAr) "جاري الفحص…" else "Scanning…" } else { if (isAr) "النتيجة هتظهر هنا بورت بورت." else "Results will appear here port by port." },
                modifier = Modifier.padding(horizontal = 16.dp),
                color = appMuted,
                fontSize = 13.sp,
            )
        } else {
            LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp)) {
                items(results.toList()) { (port, open) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(ltr("$port"), modifier = Modifier.weight(1f), color = appInk, fontSize = 15.sp)
                        if (open) Pill(if (isAr) "مفتوح" else "Open", appOkBg, appOkFg)
                        else Pill(if (isAr) "مقفول" else "Closed", Color(0xFFE2E8F0), appMuted)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
