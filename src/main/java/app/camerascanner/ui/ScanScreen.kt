/*
 * Builds the Compose UI for the network scan screen and its dialogs. The main page shows a header,
 * a Wi-Fi card and scan buttons, with a draggable bottom sheet over it listing live results; a
 * flag swaps the whole page for ScanResultsPage. Scan data (devices, progress counters,
 * diagnostics, self-test results) is read from ScanViewModel on each recomposition, while page,
 * sheet height and open dialogs live in remembered local state. Tapping a device opens
 * DeviceDetailDialog, which reads and writes labels through DeviceTags, looks up a linked plan
 * camera in PlanStore, and can open the port grid or the in-app browser dialog. Label edits bump a
 * counter so that the device rows recompose.
 */
package app.camerascanner.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.camerascanner.model.Device
import app.camerascanner.model.webUrl
import app.camerascanner.planner.PlanStore
import app.camerascanner.scan.NetworkScanner
import app.camerascanner.scan.ScanDiagnostics
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root screen. It decides between the results page and the main page with its sheet, then draws
 * the device-detail and web dialogs on top of whichever page is showing. Both dialogs are driven
 * by nullable state, so setting that state to null closes them.
 */
@Composable
fun ScanScreen(
    viewModel: ScanViewModel,
    lang: String = "ar",
    onOpenDrawer: () -> Unit = {},
) {
    // isArabic is true for every lang except "en", so the default "ar" and any unknown code both
    // get the Arabic texts.
    val strings = AppStrings.of(lang)
    val isArabic = lang != "en"
    val context = LocalContext.current

    // Seeded once from the current permission grant. Being remembered, it is not re-checked on
    // recomposition and changes only through the launcher callback below.
    var hasLocation by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The callback stores the result and refreshes Wi-Fi whether or not permission was granted.
    // After a grant, hasLocation flips to true, which also restarts the LaunchedEffect below, so
    // refreshWifi runs a second time there.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasLocation = granted
        viewModel.refreshWifi()
    }

    // True while the full results page replaces the main page. Every path that opens it resets
    // filter to "all" first.
    var showResults by remember { mutableStateOf(false) }
    // Filter key handed to ScanResultsPage, which changes it through onFilterChange.
    var filter by remember { mutableStateOf("all") }
    // Time of the last back press in milliseconds. The starting 0 makes the first press always
    // count as "not recent", because now minus 0 is far above 2000.
    var lastBackPress by remember { mutableStateOf(0L) }
    // A non-null value shows DeviceDetailDialog for that device. Setting it back to null closes
    // the dialog.
    var selectedDevice by remember { mutableStateOf<Device?>(null) }
    // A non-null URL shows WebViewDialog for that address from the sheet's device rows.
    var webTarget by remember { mutableStateOf<String?>(null) }
    // Incremented on every label change and passed to each DeviceRow. The changed argument makes
    // Compose re-run the rows, so DeviceTags.displayLabel is read again.
    var tagTick by remember { mutableIntStateOf(0) }
    // Pull-to-refresh spinner state.
    var refreshing by remember { mutableStateOf(false) }
    // Scope for the pull-to-refresh timer. Its coroutines are cancelled when ScanScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // Results sheet height in px: starts at the peek height and can be
    // dragged up to 82% of the screen height.
    val density = LocalDensity.current
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Collapsed sheet height of 88dp converted to pixels, because drag deltas arrive in pixels.
    val peekPx = with(density) { 88.dp.toPx() }
    // The upper bound follows the screen height. For example, 800dp × 0.82 = 656dp, converted to
    // pixels at the current density.
    val maxPx = with(density) { (screenHeightDp * 0.82f).dp.toPx() }
    // The sheet starts collapsed. All later changes are clamped into peekPx..maxPx by the drag
    // handler or reset to peekPx by taps.
    var sheetPx by remember { mutableStateOf(peekPx) }

    // Two quick Android-back presses (within 2s) exit the app.
    BackHandler(enabled = !showResults) {
        // Example: first press at 10 000 ms gives 10 000 − 0 ≥ 2000, so the time is stored and a
        // toast appears. A second press at 11 500 ms gives 1500 < 2000, so the Activity finishes.
        val now = System.currentTimeMillis()
        // The safe cast means that if the context is not an Activity, the second press does
        // nothing.
        if (now - lastBackPress < 2000) {
            (context as? Activity)?.finish()
        } else {
            lastBackPress = now
            Toast.makeText(
                context,
                if (isArabic) "اضغط رجوع تاني للخروج" else "Press back again to exit",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // Keyed on hasLocation. Without permission it asks once; a denial leaves the value false, so
    // the effect does not restart and does not re-prompt. With permission it refreshes Wi-Fi info.
    LaunchedEffect(hasLocation) {
        if (!hasLocation) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            viewModel.refreshWifi()
        }
    }

    // Read once per recomposition and passed down to the Wi-Fi card.
    val wifiInfo = viewModel.wifiInfo

    // onRescan hides the results page before starting the scan, so its progress is then seen on
    // the main page's sheet.
    if (showResults) key(tagTick) {
        ScanResultsPage(
            devices = viewModel.devices,
            lang = lang,
            filter = filter,
            onFilterChange = { filter = it },
            onBack = { showResults = false },
            onScanAgain = {
                showResults = false
                viewModel.startScan()
            },
            onOpenDevice = { selectedDevice = it },
        )
        } else {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(appBg)) {
                // The spinner is a fixed one-second indication: refreshing is set true,
                // refreshWifi is called, and a coroutine clears the flag after the delay, whether
                // or not the refresh has finished by then.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        refreshing = true
                        viewModel.refreshWifi()
                        scope.launch {
                            delay(1_000)
                            refreshing = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                // A separate interaction source combined with indication = null lets the page take
                // taps without drawing a ripple over the whole content.
                val pageInteraction = remember { MutableInteractionSource() }
                // The column scrolls so that the header, card and buttons stay reachable on short
                // screens, and any tap on it collapses the sheet.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        // Tapping the page outside the sheet collapses the
                        // sheet back to its peek height.
                        .clickable(
                            interactionSource = pageInteraction,
                            indication = null,
                            onClick = { sheetPx = peekPx },
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                ) {

                    // Header with the localized subtitle. The "☰" argument goes with onOpenDrawer,
                    // which opens the navigation drawer supplied by the caller.
                    AppHeader(
                        strings.appName,
                        if (isArabic) "امسح شبكتك واعرف الأجهزة اللي عليها" else "Scan your network and see the devices on it",
                        onOpenDrawer, "☰",
                    )

                    Spacer(Modifier.height(10.dp))

                    // Wi-Fi information card.
                    AppCard(modifier = Modifier.padding(horizontal = 14.dp)) {
                        // The Wi-Fi card content gets the view model so it can act on the network
                        // itself, not only show wifiInfo.
                        AppCardContent(strings, wifiInfo, isArabic, viewModel)
                    }

                    Spacer(Modifier.height(10.dp))

                    // Scan actions.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp),
                    ) {
                        // While a scan runs, the button shows the scanning label and is disabled,
                        // so startScan cannot be triggered twice from here.
                        PrimaryButton(
                            text = if (viewModel.scanning) strings.scanning else strings.scanNetwork,
                            enabled = !viewModel.scanning,
                            onClick = { viewModel.startScan() },
                        )
                        // Shown between scans: opens the full results page.
                        if (!viewModel.scanning && viewModel.devices.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            PrimaryButton(
                                text = if (isArabic) "عرض نتيجة الفحص" else "View scan results",
                                enabled = true,
                                onClick = { filter = "all"; showResults = true },
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The secondary slot is Stop during a scan and the self test otherwise.
                        // Both are therefore never offered at once from this column.
                        if (viewModel.scanning) {
                            SecondaryButton(
                                text = strings.stop,
                                onClick = { viewModel.stopScan() },
                            )
                        } else {
                            // Disabled while a self test runs, and its label switches to the
                            // running text.
                            SecondaryButton(
                                text = if (viewModel.selfTestRunning) strings.selfTestRunning else strings.selfTest,
                                enabled = !viewModel.selfTestRunning,
                                onClick = { viewModel.runSelfTest() },
                            )
                        }
                    }

                    Spacer(Modifier.height(120.dp)) // clear the collapsed sheet
                }
                }

            // Results sheet: full width, dragged vertically between the peek
            // height and 82% of the screen height.
            val sheetDp = with(density) { sheetPx.toDp() }
            // The sheet height comes from sheetPx. Dragging up gives a negative delta, so
            // subtracting it grows the sheet: from 300px, a 50px upward drag gives 300 − (−50) =
            // 350, then clamped to peekPx..maxPx.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(sheetDp)
                    .draggable(
                        orientation = Orientation.Vertical,
                        state = rememberDraggableState { delta ->
                            sheetPx = (sheetPx - delta).coerceIn(peekPx, maxPx)
                        },
                    ),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = Color.White,
                shadowElevation = 6.dp,
            ) {
                // Fills the current sheet height. The list below takes whatever is left after the
                // handle and header.
                Column(modifier = Modifier.fillMaxSize()) {
                    // Drag handle.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 9.dp, bottom = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only a visual grip. Dragging works anywhere on the sheet because
                        // draggable is attached to the Surface.
                        Box(
                            modifier = Modifier
                                .width(44.dp)
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFFCBD5E1)),
                        )
                    }
                    // Tapping the header opens the results page when devices exist. With no
                    // devices it only collapses the sheet back to peek height.
                    val headerInteraction = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = headerInteraction,
                                indication = null,
                                onClick = {
                                    if (viewModel.devices.isNotEmpty()) {
                                        filter = "all"
                                        showResults = true
                                    } else {
                                        sheetPx = peekPx
                                    }
                                },
                            )
                            .padding(horizontal = 16.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Live device count, recomputed on each recomposition as devices are added
                        // during a scan.
                        Text(
                            text = if (isArabic) "النتايج — ${viewModel.devices.size.toString().ltr()} جهاز" else "Results — ${viewModel.devices.size.toString().ltr()} devices",
                            color = appInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Spacer(Modifier.weight(1f))
                        // The "All" button does the same as the header tap and is hidden when
                        // there are no devices to show.
                        if (viewModel.devices.isNotEmpty()) {
                            TextButton(onClick = { filter = "all"; showResults = true }) {
                                Text(
                                    text = if (isArabic) "الكل" else "All",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }

                    // Progress bar + live counts while a scan is running.
                    if (viewModel.scanning && viewModel.total > 0) {
                        // The total > 0 guard above keeps this division off zero. For example, 64
                        // scanned of 254 gives a progress of about 0.25.
                        LinearProgressIndicator(
                            progress = { viewModel.scanned.toFloat() / viewModel.total.toFloat() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                        Text(
                            text = if (isArabic) "اتفحص ${viewModel.scanned.toString().ltr()} من ${viewModel.total.toString().ltr()} — اتلقى ${viewModel.devices.size.toString().ltr()} جهاز" else "Scanned ${viewModel.scanned.toString().ltr()} of ${viewModel.total.toString().ltr()} — found ${viewModel.devices.size.toString().ltr()} devices",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                            color = appMuted,
                            fontSize = 12.sp,
                        )
                    }

                    Spacer(Modifier.height(4.dp))

                    // Item order is: self-test card, diagnostics card for an empty finished scan,
                    // the placeholder, then one row per device.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        viewModel.selfTestResults?.let {
                            item { SelfTestCard(it, lang) }
                        }

                        val diag = viewModel.diagnostics
                        // Diagnostics are shown only after a scan has stopped with no devices.
                        // During a scan, or once anything is found, the card is hidden.
                        if (diag != null && !viewModel.scanning && viewModel.devices.isEmpty()) {
                            item { EmptyResultCard(diag, lang) }
                        }

                        // The placeholder appears only when there are no devices, no diagnostics
                        // and no self-test results, so it never sits beside either card.
                        if (viewModel.devices.isEmpty() && diag == null && viewModel.selfTestResults == null) {
                            item {
                                NoResultsCard(isArabic)
                            }
                        }

                        // Rows are keyed by IP. LazyColumn requires unique keys, so the device
                        // list must not hold two entries with the same ip.
                        items(viewModel.devices, key = { it.ip }) { device ->
                            DeviceRow(
                                device = device,
                                lang = lang,
                                tick = tagTick,
                                onClick = { selectedDevice = device },
                                onOpenWeb = { webTarget = it },
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn after both pages, so the browser opens over whichever page is current.
    webTarget?.let { url ->
        WebViewDialog(url, lang, onDismiss = { webTarget = null })
    }

    // onLabelChanged bumps tagTick so the sheet rows relabel, and asks the view model to refresh
    // its tag data.
    selectedDevice?.let { device ->
        DeviceDetailDialog(
            device = device,
            lang = lang,
            onDismiss = { selectedDevice = null },
            onLabelChanged = { tagTick++; viewModel.refreshTags() },
        )
    }
}

/**
 * One label/value line: the label takes all spare width and the value keeps its natural width. Top
 * alignment keeps a wrapped label lined up with its value.
 */
@Composable
internal fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = appMuted, fontSize = 12.5.sp)
        Text(value, color = appInk, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One tappable card per device. It shows the label and IP, then optional MAC, vendor and mDNS
 * lines, the open ports, a web link when webUrl finds one, and an RTSP line when rtspAlive is
 * true. tick is received only so that a new value forces this row to recompose.
 */
@Composable
internal fun DeviceRow(
    device: Device,
    lang: String,
    tick: Int,
    onClick: () -> Unit,
    onOpenWeb: (String) -> Unit,
) {
    val strings = AppStrings.of(lang)
    val context = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(13.dp)) {
            // The display label comes from DeviceTags for the current language, followed by the
            // IP.
            Text(DeviceTags.displayLabel(context, device, lang) + " — " + device.ip.ltr(), color = appInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            device.mac?.let { Text("${strings.mac}: ${it.ltr()}", color = appMuted, fontSize = 12.sp) }
            device.vendor?.let { Text("${strings.company}: ${it.ltr()}", color = appMuted, fontSize = 12.sp) }
            device.mdnsName?.let { Text("mDNS: ${it.ltr()}", color = appMuted, fontSize = 12.sp) }
            // An empty port list shows a single "no open ports" text instead of an empty "ports:"
            // line.
            if (device.openPorts.isEmpty()) {
                Text(strings.noOpenPorts, color = appMuted, fontSize = 12.sp)
            } else {
                // Every open port, by number.
                Text(
                    "${strings.ports}: ${device.openPorts.joinToString(", ").ltr()}",
                    color = appMuted,
                    fontSize = 12.sp,
                )
            }
            // Tapping the address opens the device's web page in the in-app browser.
            val url = webUrl(device)
            // When webUrl returns null, no link is drawn and onOpenWeb can never be called for
            // this device.
            if (url != null) {
                Text(
                    text = "🌐 ${url.ltr()}",
                    modifier = Modifier.fillMaxWidth().clickable { onOpenWeb(url) }.padding(vertical = 6.dp),
                    color = appBlueDark,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Shown only when rtspAlive is true; nothing is shown otherwise.
            if (device.rtspAlive) {
                Text(strings.rtspWorking, color = appOkFg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Lists each self-test target with its label and host. For each one it lists the ports whose probe
 * is open, or a "no open ports" text when it has probes but none are open. When nothing is open,
 * it also shows the first probe error in probe order and any note. Example: probes 80 (closed,
 * "timeout") and 554 (closed, no error) produce "no open ports" plus "timeout".
 */
@Composable
internal fun SelfTestCard(list: List<NetworkScanner.SelfTestResult>, lang: String) {
    val strings = AppStrings.of(lang)
    val isArabic = lang != "en"
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(strings.selfTestTitle, color = appInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            list.forEach { result ->
                val open = result.probes.filter { it.open }.map { it.port }
                val firstError = result.probes.firstNotNullOfOrNull { it.error }
                Text("${result.label} — ${result.host.ltr()}", color = appInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // A result with no probes at all gets no status line, only its title, error and
                // note.
                if (result.probes.isNotEmpty()) {
                    val status = if (open.isEmpty()) strings.selfTestNoOpenPorts
                    else "${strings.selfTestOpenPorts}: ${open.joinToString(", ").ltr()}"
                    Text(status, color = appMuted, fontSize = 12.sp)
                }
                // Why nothing was found: the first probe error.
                if (open.isEmpty() && firstError != null) {
                    Text(firstError, color = Color(0xFFB91C1C), fontSize = 11.5.sp)
                }
                result.note?.let { Text(it, color = appMuted, fontSize = 11.5.sp) }
                Spacer(Modifier.height(6.dp))
            }
            // The closing hint is fixed text in the chosen language and is shown under every
            // self-test list.
            Text(
                if (isArabic) "لو الاختبار المحلي فشل، المشكلة في التطبيق أو صلاحياته. لو نجح والباقي فشل، المشكلة في الشبكة."
                else "If the local test fails, the app or its permissions are the problem. If it passes and the rest fails, the network is.",
                color = appMuted,
                fontSize = 11.5.sp,
            )
        }
    }
}

/**
 * Explains an empty finished scan. It picks a headline from allAttemptsFailed, shows the most
 * common error, the gateway probe results, an mDNS warning, fixed tips, and raw counters with
 * timing and binding state.
 */
@Composable
internal fun EmptyResultCard(diagnostics: ScanDiagnostics, lang: String) {
    val strings = AppStrings.of(lang)
    val isArabic = lang != "en"
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(strings.emptyTitle, color = appInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))

            // When every attempt failed, the failure headline is shown; otherwise the headline is
            // that hosts answered but no ports were open.
            Text(
                text = if (diagnostics.allAttemptsFailed) strings.emptyAllFailed else strings.emptyNoOpenPorts,
                color = appMuted,
                fontSize = 12.5.sp,
            )
            diagnostics.topErrorKind?.let {
                Text("${if (isArabic) "أغلب الأخطاء: " else "Most common error: "}${it.ltr()}", color = Color(0xFFB91C1C), fontSize = 12.sp)
            }

            // Gateway probe results.
            val gateway = diagnostics.gateway
            val gwProbes = diagnostics.gatewayProbes
            // The gateway line needs both a gateway address and at least one probe. Each probe
            // renders as "port: open/closed", joined by commas.
            if (gateway != null && gwProbes.isNotEmpty()) {
                val text = gwProbes.joinToString(", ") {
                    "${it.port.toString().ltr()}: ${if (it.open) (if (isArabic) "مفتوح" else "open") else (if (isArabic) "مقفول" else "closed")}"
                }
                Text("${strings.diagGateway} ${gateway.ltr()} — $text", color = appMuted, fontSize = 12.sp)
                // The warning appears when every gateway probe is closed, for example 80 closed
                // and 443 closed.
                if (gwProbes.none { it.open }) {
                    Text("⚠ ${strings.emptyGatewayDead}", color = Color(0xFFB91C1C), fontSize = 12.sp)
                }
            }

            // Shown only when exactly zero mDNS services were seen.
            if (diagnostics.mdnsServices == 0) {
                Text("⚠ ${strings.emptyMdns}", color = appMuted, fontSize = 12.sp)
            }

            Spacer(Modifier.height(10.dp))
            Text(strings.emptyTipsTitle, color = appInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("• ${strings.emptyTip1}", color = appMuted, fontSize = 12.sp)
            Text("• ${strings.emptyTip2}", color = appMuted, fontSize = 12.sp)
            Text("• ${strings.emptyTip3}", color = appMuted, fontSize = 12.sp)
            Text("• ${strings.emptyTip4}", color = appMuted, fontSize = 12.sp)

            Spacer(Modifier.height(10.dp))
            Text(strings.diagTitle, color = appInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "${strings.diagAttempts}: ${diagnostics.portAttempts.toString().ltr()} — ${strings.diagOpen}: ${diagnostics.openPorts.toString().ltr()} — ${strings.diagFailed}: ${diagnostics.failures.toString().ltr()}",
                color = appMuted,
                fontSize = 12.sp,
            )
            // Integer division truncates: 12 750 ms shows as "12s", and anything under 1000 ms
            // shows as "0s".
            Text("${strings.diagDuration}: ${"${diagnostics.elapsedMs / 1000}s".ltr()}", color = appMuted, fontSize = 12.sp)
            Text(
                if (diagnostics.boundToLan) strings.diagBound else strings.diagNotBound,
                color = appMuted,
                fontSize = 12.sp,
            )
            // Bind and sample errors appear only when present, in smaller text under the counters.
            diagnostics.bindError?.let { Text("bind: ${it.ltr()}", color = appMuted, fontSize = 11.sp) }
            diagnostics.sampleError?.let { Text("${strings.diagSample}: ${it.ltr()}", color = appMuted, fontSize = 11.sp) }
        }
    }
}

/**
 * Label stacked above its value, used for the detail dialog's rows.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 6.dp)) {
        Text(label, color = appMuted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        Text(value, color = appInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Modal for one device. rawTag and customName are seeded from DeviceTags at first composition, and
 * each edit is written to DeviceTags immediately and reported through onLabelChanged. It lists the
 * details, shows the first plan camera linked to this IP, and opens the port grid or the browser
 * as child dialogs.
 */
@Composable
fun DeviceDetailDialog(
    device: Device,
    lang: String,
    onDismiss: () -> Unit,
    onLabelChanged: () -> Unit,
) {
    val strings = AppStrings.of(lang)
    val isArabic = lang != "en"
    val context = LocalContext.current

    // Opens PortGridDialog, drawn after this dialog.
    val showPortGridState = remember { mutableStateOf(false) }
    var showPortGrid by showPortGridState
    // Local copies let the selector and text field update at once. The stored values are only
    // written, never re-read, while the dialog stays open.
    var rawTag by remember { mutableStateOf(DeviceTags.getRaw(context, device)) }
    var customName by remember { mutableStateOf(DeviceTags.customName(context, device)) }
    val showWebState = remember { mutableStateOf(false) }
    var showWeb by showWebState
    // Computed on each recomposition. When it is null, the address row, the open button and the
    // browser are all skipped.
    val liveUrl = webUrl(device)

    // The plan camera linked to this device, paired with its project name.
    val linkedCamera = remember(device.ip) {
        // Searches every project's cameras in PlanStore order and keeps the first whose
        // linkedDeviceIp equals this IP, paired with its project name. This happens once per IP,
        // because the remember is keyed on device.ip.
        PlanStore.all()
            .flatMap { project -> project.cameras.map { it to project.name } }
            .firstOrNull { it.first.linkedDeviceIp == device.ip }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // usePlatformDefaultWidth = false lets the dialog window span the screen. This box draws
        // the dimmed backdrop and centres a panel at 92% of the width and 88% of the height.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color(0x73000000)), contentAlignment = Alignment.Center) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .fillMaxHeight(0.88f),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(strings.deviceDetailTitle, color = appInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(8.dp))

                    // Tagging/naming — the operator identifies this exact device.
                    Text(strings.tagEditTitle, color = appInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    LabelSelector(
                        selected = rawTag,
                        lang = lang,
                        onSelect = { tag ->
                            rawTag = if (rawTag == tag) DeviceTags.TAG_NONE else tag
                            DeviceTags.setTag(context, device, rawTag)
                            onLabelChanged()
                        },
                    )
                    Spacer(Modifier.height(6.dp))
                    // Every keystroke is saved, including an empty string when the field is
                    // cleared, and each one triggers onLabelChanged.
                    OutlinedTextField(
                        value = customName,
                        onValueChange = {
                            customName = it
                            DeviceTags.setCustomName(context, device, it)
                            onLabelChanged()
                        },
                        label = { Text(strings.labelSetCustom) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // Device details, scrollable.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The details column uses weight(1f) with its own scroll, so it takes the
                        // space left over and the action buttons below stay visible however many
                        // rows there are.
                        DetailRow(strings.ipAddress, device.ip)
                        DetailRow(strings.totalOpenText, device.openPorts.size.toString().ltr())
                        LabeledDivider(strings.deviceInfoTitle)
                        device.mac?.let { DetailRow(strings.mac, it) }
                        device.vendor?.let { DetailRow(strings.company, it) }
                        device.mdnsName?.let { DetailRow(strings.hostName, it) }
                        if (device.rtspAlive) DetailRow(strings.rtspChecked, strings.rtspWorking)

                        if (liveUrl != null) {
                            DetailRow(
                                if (isArabic) "عنوان الجهاز أو النظام" else "Device or system address",
                                liveUrl,
                            )
                        }

                        // The pair is destructured into the camera and its project name. The
                        // section is absent when no plan camera is linked.
                        linkedCamera?.let { (cam, projectName) ->
                            LabeledDivider(if (isArabic) "مربوط بالكاميرا في المخطط" else "Linked to a camera in the plan")
                            DetailRow(if (isArabic) "المشروع" else "Project", projectName)
                            DetailRow(if (isArabic) "الكاميرا" else "Camera", cam.name)
                        }
                        DeviceDetailButtons(isArabic, liveUrl, strings, context, device, showPortGridState, showWebState)()
                    }

                    // Opens the device's web page in the in-app browser.
                    if (liveUrl != null) {
                        // Opens the browser for liveUrl through showWeb, inside this dialog rather
                        // than through the screen's webTarget.
                        PrimaryButton(if (isArabic) "فتح المراقبة" else "Open router") {
                            showWeb = true
                        }
                    }

                    // The button text includes the open-port count. The grid dialog is given only
                    // the IP.
                    PrimaryButton(strings.viewOpenPorts(device.openPorts.size)) {
                        showPortGrid = true
                    }
                    PrimaryButton(strings.close, onClick = onDismiss)
                }
            }
        }
    }

    // Drawn after the detail Dialog, so it stacks on top of it.
    if (showPortGrid) {
        PortGridDialog(device.ip, lang, onDismiss = { showPortGrid = false })
    }

    // Requires liveUrl again, so showWeb alone cannot open the browser with no address.
    if (showWeb && liveUrl != null) {
        WebViewDialog(liveUrl, lang, onDismiss = { showWeb = false })
    }
}

// A full-screen in-app browser dialog.
@Composable
private fun WebViewDialog(url: String, lang: String, onDismiss: () -> Unit) {
    // Full-screen dialog. Its top box lists the "what to do here" steps from webViewStepsAr or
    // webViewStepsEn. A 12-second timer turns a stalled load into an error message, and back
    // navigates the WebView history while canGoBack is true.
    val isArabic = lang != "en"
    val context = LocalContext.current

    val webView = remember { mutableStateOf<WebView?>(null) }
    val canGoBack = remember { mutableStateOf(false) }
    val pageTitle = remember { mutableStateOf(url) }
    val address = remember { mutableStateOf(url) }
    val loading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val authRequest = remember { mutableStateOf<AuthRequest?>(null) }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val sslNote = remember { mutableStateOf(false) }

    // A page still loading after 12 seconds is reported as not responding.
    LaunchedEffect(loading.value, address.value) {
        // The effect restarts whenever loading or address changes, which cancels any pending
        // delay. For example, if a load starts at 0 s and the address changes at 5 s, the check
        // runs at 17 s if loading is still true then.
        if (loading.value) {
            delay(12_000)
            // Both flags are checked again after the wait, so a page that finished loading, or an
            // error already reported, is left as it is.
            if (loading.value && errorText.value == null) {
                loading.value = false
                errorText.value = if (isArabic)
                    "الصفحة مفتتحتش في 12 ثانية — الجهاز مش بيرد على البورت ده."
                else "The page did not respond within 12 seconds."
            }
        }
    }

    // While canGoBack is true, back goes to webView.goBack(). If webView is null, the press is
    // consumed and nothing happens.
    BackHandler(enabled = canGoBack.value) { webView.value?.goBack() }

Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // usePlatformDefaultWidth = false together with fillMaxSize makes this a full-screen white
        // page.
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Column(modifier = Modifier.fillMaxSize()) {
                // "What to do here" steps.
                Box(modifier = Modifier
                    .padding(10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFFFF1CE))) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = if (isArabic) "الشغل اللي ليك هنا:" else "What to do here:",
                            color = Color(0xFF7A4A0A),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                        )
                        Spacer(Modifier.height(6.dp))
                        // withIndex counts from 0, so the steps are shown numbered from 1: "1) …",
                        // "2) …".
                        for ((i, s) in (if (isArabic) webViewStepsAr else webViewStepsEn).withIndex()) {
                            Text("${i + 1}) $s", color = Color(0xFF5A3604), fontSize = 12.sp)
                        }
                    }
                }
                WebViewDialogContent(
                    isArabic, context, onDismiss, canGoBack, webView, pageTitle, address,
                    errorText, loading, sslNote, authRequest, user, pass, url,
                )()
            }
        }
    }
}

// Trims a typed address, adds "http://" when no scheme is given, and loads it.
internal fun openWebAddress(
    address: androidx.compose.runtime.MutableState<String>,
    errorText: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    webView: androidx.compose.runtime.MutableState<WebView?>,
    raw: String,
) {
    // Takes MutableState holders so that it can update a composable's state from a plain function.
    // Surrounding whitespace is trimmed first.
    val t = raw.trim()
    // Blank input returns before any state changes, so the current address, error and loading
    // flags stay as they were.
    if (t.isEmpty()) return
    val addr = if (t.startsWith("http://") || t.startsWith("https://")) t else "http://$t"
    // The state is reset before loading: new address, error cleared, loading set true. A UI keyed
    // on these values then sees a fresh load.
    address.value = addr
    errorText.value = null
    loading.value = true
    // When no WebView is attached yet, only the state fields change and nothing is loaded.
    webView.value?.loadUrl(addr)
}
