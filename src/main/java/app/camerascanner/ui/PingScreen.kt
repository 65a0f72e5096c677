/*
 * Runs the system ping command against an address the user enters and streams its output into a
 * scrolling console. Compose state holds the address, the mode, the running flag, the output
 * lines, a summary and the live Process. Start launches a coroutine that runs the process on the
 * IO dispatcher and posts each line back on Main. Its finally block clears the process and writes
 * the summary. Stop only destroys the held process, which ends the read loop so that the finally
 * block still resets the state.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import app.camerascanner.scan.NetworkScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PingScreen(lang: String, navController: NavController) {
    // Any lang other than "en", including an empty one, selects the non-English strings.
    val isAr = lang != "en"
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var ip by remember { mutableStateOf("") }
    var continuous by remember { mutableStateOf(false) }
    var running by remember { mutableStateOf(false) }
    val lines = remember { mutableStateListOf<String>() }
    var result by remember { mutableStateOf("") }
    // Holds the running Process so the Stop button can destroy it; it is null whenever no ping
    // runs.
    var proc by remember { mutableStateOf<Process?>(null) }

    // Prefills the field with the Wi-Fi gateway, else the device's own address, else nothing.
    // Lookup failures are swallowed, so the field simply stays blank, and the isEmpty guard keeps
    // any value already in the field.
    LaunchedEffect(Unit) {
        if (ip.isEmpty()) {
            try { val w = NetworkScanner.getWifiInfo(context); ip = w.gateway ?: w.ip ?: "" } catch (_: Exception) {}
        }
    }

    Column(Modifier.fillMaxSize().background(appBg), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        AppHeader(
            title = if (isAr) "بينج" else "Ping",
            subtitle = if (isAr) "اتأكد إن الجهاز بيرد على الشبكة" else "Check that a device answers on the network",
            onBack = { navController.popBackStack() },
            "‹",
        )
        Column(Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            AppCard {
                // Trimming on every keystroke means spaces can never be entered.
                OutlinedTextField(value = ip, onValueChange = { ip = it.trim() }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { FieldLabel(if (isAr) "عنوان الجهاز" else "Device address") }, placeholder = { Text("192.168.1.1") })
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Mode chips ignore taps while a ping runs, so the shown selection matches the
                    // command that was started.
                    FilterChip(selected = !continuous, onClick = { if (!running) continuous = false }, label = { Text(if (isAr) "4 محاولات" else "4 tries") })
                    FilterChip(modifier = Modifier.padding(start = 8.dp), selected = continuous, onClick = { if (!running) continuous = true }, label = { Text(if (isAr) "مستمر" else "Continuous") })
                }
                Spacer(Modifier.height(10.dp))
                if (running) {
                    // This only kills the process; running and result are reset by the coroutine's
                    // finally block once the read loop ends.
                    SecondaryButton(if (isAr) "وقّف" else "Stop", onClick = { try { proc?.destroy() } catch (_: Exception) {} })
                } else {
                    PrimaryButton(if (isAr) "ابدأ البينج" else "Start ping", enabled = ip.isNotBlank(), onClick = {
                        val target = ip.trim()
                        if (target.isBlank() || running) return@PrimaryButton
                        lines.clear(); result = ""; running = true
                        scope.launch {
                            // Both are written inside the IO block and read in finally after
                            // withContext returns, so the coroutine's sequential flow orders the
                            // accesses.
                            var reached = false
                            var lastTimeMs = ""
                            try {
                                withContext(Dispatchers.IO) {
                                    // "-c 4" sends four probes and exits; "-i 1" sends one per
                                    // second with no count, so it runs until Stop destroys it.
                                    val cmd = if (continuous) "ping -i 1 $target" else "ping -c 4 $target"
                                    val p = Runtime.getRuntime().exec(cmd)
                                    proc = p
                                    p.inputStream.bufferedReader().useLines { seq ->
                                        seq.forEach { line ->
                                            withContext(Dispatchers.Main) { lines.add(line) }
                                            // Any line with one of these markers counts as a
                                            // reply, which sets the summary to the reply text. An
                                            // unreachable line carries icmp_seq too, so that is no
                                            // marker.
                                            if (line.contains("bytes from") || line.contains("time=")) reached = true
                                            // Each match overwrites the value, so it ends as the
                                            // last time seen: lines with time=12.3 and then time=9
                                            // leave "9".
                                            val m = Regex("""time=(\d+\.?\d*)""").find(line)
                                            if (m != null) lastTimeMs = m.groupValues[1]
                                        }
                                    }
                                    // Called after stdout reaches end; the exit code is not
                                    // examined, so the summary depends only on the parsed lines.
                                    p.waitFor()
                                }
                            } catch (e: Exception) {
                                // An exec or read failure, such as a missing ping binary, becomes
                                // one console line instead of a crash.
                                withContext(Dispatchers.Main) { lines.add(if (isAr) "بينج غير مدعوم: ${e.message ?: "استخدم المسح بدلاً منه"}" else "Ping not supported: ${e.message ?: "use the scan instead"}") }
                            } finally {
                                // Runs however the block ends, including cancellation or a
                                // destroyed process, so running never stays stuck at true.
                                proc = null; running = false
                                result = if (reached) { if (isAr) "الرد وصل · $lastTimeMs ms" else "Reply · $lastTimeMs ms" } else { if (isAr) "لا يوجد رد" else "No reply" }
                            }
                        }
                    })
                }
                if (result.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    // Green only when the summary contains "ms", which only the reply text does.
                    Text(result, modifier = Modifier.fillMaxWidth(), color = if (result.contains("ms")) Color(0xFF16A34A) else appMuted, fontSize = 14.sp)
                }
            }
        }
        if (lines.isEmpty()) {
            Text(
                text = if (running) { if (isAr) "جاري البينج…" else "Pinging…" } else { if (isAr) "النتيجة هتظهر هنا سطر سطر." else "Results will appear here line by line." },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                color = appMuted,
                fontSize = 13.sp,
            )
        } else {
            // weight(1f) gives the console the remaining column height, and the inner
            // verticalScroll handles longer output.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp).background(Color(0xFF0F172A), RoundedCornerShape(14.dp)), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // Iterates a copy, so lines appended while this composes do not disturb the
                    // loop.
                    for (line in lines.toList()) {
                        // Left-to-right direction keeps the ping output readable when the
                        // surrounding layout is right-to-left.
                        Text(line, modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp), style = TextStyle(color = Color(0xFF7CF2A8), fontSize = 11.sp, fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr))
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
