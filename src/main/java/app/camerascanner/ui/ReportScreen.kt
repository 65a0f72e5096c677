/*
 * Builds a scrollable report for one project from a PlanViewModel created for that project id and
 * a shared ScanViewModel holding the last network scan. The coverage figures, a per-lens shopping
 * list and a check of each linked camera's IP against the scanned IPs are all derived during
 * composition. Two buttons export the plan as PNG or PDF off the main thread, share the file and
 * report the outcome in a local message.
 */
package app.camerascanner.ui

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import app.camerascanner.planner.blindAreaSqM
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

// 📊 Project report: coverage %, blind-area size, camera inventory, and
// installation check of linked cameras against the scanned devices.
@Composable
fun ReportScreen(
    projectId: String,
    navController: NavController,
    scanViewModel: ScanViewModel,
) {
    val context = LocalContext.current
    // The factory is only used when no PlanViewModel exists yet for the current owner. Otherwise
    // the existing instance, with its loaded project, is returned.
    val vm: PlanViewModel = viewModel(
        factory = PlanViewModelFactory(context.applicationContext as Application, projectId)
    )
    val project = vm.project

    // Coroutine scope for share/export operations
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // Empty means there is nothing to show. It is set only by the export buttons, after an attempt
    // finishes.
    var shareMessage by remember { mutableStateOf("") }

    // Everything below needs a non-null project, so the screen shows a not-found message and stops
    // here.
    if (project == null) {
        Text("المشروع مش موجود", modifier = Modifier.padding(16.dp))
        return
    }

    val coverage = vm.coverage
    val cameras = vm.cameras
    // Cameras are grouped by lens and sorted ascending. For example, lenses 4, 2.8 and 4 give 2.8
    // with one camera and 4 with two.
    val byLens = remember(cameras) { cameras.groupBy { it.lensMm }.toSortedMap() }
    val scanDevices = scanViewModel.devices
    // The scanned IPs become a set for the membership checks below. It is recomputed only when the
    // device list instance changes.
    val seenIps = remember(scanDevices) { scanViewModel.devices.map { it.ip }.toSet() }
    val linked = cameras.filter { it.linkedDeviceIp != null }
    // Counts the linked cameras whose IP appeared in the scan. For example, three linked with two
    // seen shows 2 of 3 without the check mark.
    val verified = linked.count { it.linkedDeviceIp in seenIps }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppHeader(
            title = "تقرير: ${project.name}",
            subtitle = "ملخص التغطية وقائمة التسوق",
            onBack = { navController.popBackStack() },
            "‹",
        )
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("عدد الكاميرات: ${cameras.size}")
            // toInt truncates, so 87.9 shows as 87. When no coverage has been computed, it shows
            // 0.
            Text("نسبة التغطية: ${coverage?.percent?.toInt() ?: 0}%")
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.345
            // becomes 12.3.
            val blindSqm = coverage?.let { String.format(Locale.US, "%.1f", blindAreaSqM(it)) } ?: "0"
            Text("مساحة النقط العمياء: $blindSqm م²")
            val overlaps = coverage?.overlapCells?.size ?: 0
            Text("مناطق التداخل (كاميرتين أو أكتر): $overlaps خلية")

            Spacer(Modifier.height(16.dp))
            Text("قائمة التسوق:")
            if (byLens.isEmpty()) {
                Text("مفيش كاميرات لسه — ضيف كاميرات من شاشة المخطط.")
            } else {
                // The Unicode isolate marks around the count and the lens keep those left-to-right
                // runs intact inside the right-to-left line.
                byLens.forEach { (lens, group) ->
                    Text("• \u2066${group.size}\u2069 × عدسة \u2066${lens}mm\u2069")
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("التحقق من التركيب (السكانر):")
            if (linked.isEmpty()) {
                Text("مفيش كاميرات مربوطة بأجهزة — اربط كل كاميرا بجهاز من شاشة المخطط.")
            } else if (scanViewModel.devices.isEmpty()) {
                Text("امسح الشبكة الأول من تبويب السكانر عشان أقارن الخطة بالواقع.")
                OutlinedButton(onClick = { navController.navigate("scan") }) { Text("🔍 روح للسكانر") }
            } else {
                Text("$verified من ${linked.size} كاميرات ظهروا ${if (verified == linked.size) "✅" else ""}")
                linked.forEach { cam ->
                    val ip = cam.linkedDeviceIp!!
                    Text(
                        if (ip in seenIps) "• ${cam.name} ($ip) ظهر ✅"
                        else "• ${cam.name} ($ip) مش ظاهر ❌ — راجع الكابل والباور"
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // Rendering runs on the Default dispatcher, and the result comes back
                            // to the composition's scope before the message state is written.
                            val file = withContext(kotlinx.coroutines.Dispatchers.Default) {
                                exportPlanPng(context, project, cameras, coverage, vm.planBitmap)
                            }
                            // shareFile is called only for a non-null file. A null result from the
                            // export leaves just the failure message.
                            shareMessage = if (file != null) {
                                shareFile(context, file, "image/png")
                                "تم تصدير الصورة ومشاركتها"
                            } else "فشل تصدير الصورة"
                        }
                    },
                    modifier = Modifier.padding(end = 8.dp)
                ) { Text("🖼️ صورة") }
                OutlinedButton(
                    onClick = {
                        coroutineScope.launch {
                            // The PDF path mirrors the PNG one, differing only in the exporter
                            // called and the MIME type passed to shareFile.
                            val file = withContext(kotlinx.coroutines.Dispatchers.Default) {
                                exportPlanPdf(context, project, cameras, coverage, vm.planBitmap)
                            }
                            shareMessage = if (file != null) {
                                shareFile(context, file, "application/pdf")
                                "تم تصدير الـ PDF ومشاركته"
                            } else "فشل تصدير الـ PDF"
                        }
                    }
                ) { Text("📄 PDF") }
            }
            // A blank message hides both the spacer and the text, so nothing appears until the
            // first export finishes.
            if (shareMessage.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(shareMessage)
            }
        }
    }
}
