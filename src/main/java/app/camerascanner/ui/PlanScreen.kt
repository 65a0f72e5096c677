/*
 * Shows a project's floor plan on a canvas where the user pans and zooms it, taps to select or add
 * cameras or to set calibration points, and edits the selected camera, while PlanViewModel holds
 * all shared state: cameras, selection, modes, scale and offsetX/offsetY. Touches go through the
 * gesture loop in pointerInput (handlePlanGestures, with camera drag, outside calibration and add
 * mode), which either pans and calls zoom or, for a short single touch, calls handleTap. handleTap and nearestCamera convert between screen and plan
 * positions with screen = offset + plan × scale, the same scale and offset passed to drawPlan.
 * Each recomposition builds a fresh PlanDrawState from the view model for drawing. CalibrationBar
 * and CameraEditorPanel write their edits straight back to the view model.
 */
package app.camerascanner.ui

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import app.camerascanner.model.PlanCamera
import app.camerascanner.planner.blindSpotRadius
import app.camerascanner.planner.coverageWidthAt
import app.camerascanner.planner.fovForLens
import app.camerascanner.planner.rangeForLens
import java.util.Locale

/**
 * شاشة المخطط — ترفع مخطط صورة، تعايره بطول حقيقي، تحط كاميرات، ويرسم التطبيق تغطيتها لحظيًا.
 */
@Composable
fun PlanScreen(projectId: String, navController: NavController, scanViewModel: ScanViewModel) {
    val context = LocalContext.current
    // The factory gets the application and projectId; the view model's project may be null, which
    // the screen handles below.
    val vm: PlanViewModel = viewModel(factory = PlanViewModelFactory(context.applicationContext as Application, projectId))
    val project = vm.project
    // The picker returns a null uri when the user closes it without choosing, so nothing is
    // imported then.
    val importImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.importImage(uri)
    }
    // viewW/viewH keep the canvas's last measured pixel size for the fill-screen button; both stay
    // 0 until the first measurement.
    var viewW by remember { mutableStateOf(0) }
    var viewH by remember { mutableStateOf(0) }
    // Ensures the automatic resetView runs only on the first non-empty measurement, not on later
    // size changes.
    var viewReady by remember { mutableStateOf(false) }
    // Set when confirmCalibration returns false and shown inside CalibrationBar.
    var calibrateError by remember { mutableStateOf(false) }

    // Without a project there is nothing to draw or edit, so only a message is shown.
    if (project == null) {
        Text("المشروع مش موجود", modifier = Modifier.padding(16.dp))
        return
    }
    val planW = project.planWidthM
    val planH = project.planHeightM
    val coverage = vm.coverage
    // Null when nothing is selected or the selected id is no longer in the list, which hides the
    // editor panel.
    val selectedCamera = vm.cameras.find { it.id == vm.selectedId }

    Column(modifier = Modifier.fillMaxSize()) {
        AppHeader(
            project.name,
            "المخطط والكاميرات والتغطية",
            { navController.popBackStack() },
            "‹",
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
        ) {
            Button(onClick = { vm.setAddModeEnabled(!vm.addMode) }, modifier = Modifier.padding(end = 4.dp)) {
                Text(if (vm.addMode) "إلغاء الإضافة" else "إضافة كاميرا +")
            }
            OutlinedButton(
                onClick = { importImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.padding(end = 4.dp),
            ) { Text("صورة المخطط") }
            // Calibration needs a loaded plan image, and starting it clears any earlier error
            // message.
            OutlinedButton(
                onClick = { vm.startCalibration(); calibrateError = false },
                modifier = Modifier.padding(end = 4.dp),
                enabled = vm.planBitmap != null,
            ) { Text("ضبط المقياس") }
            // Uses the size saved by onSizeChanged, so before the first layout it passes 0 × 0.
            OutlinedButton(
                onClick = { vm.resetView(viewW, viewH) },
                modifier = Modifier.padding(end = 4.dp),
            ) { Text("ملء الشاشة") }
            OutlinedButton(onClick = { navController.navigate("report/${project.id}") }) { Text("التقرير") }
        }

        if (vm.addMode) {
            Text("دوس على المخطط في مكان الكاميرا الجديدة", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }
        if (vm.calibrating) {
            // The error stays visible after a failed confirmation and is cleared by a successful
            // one.
            CalibrationBar(vm, onResult = { ok -> calibrateError = !ok }, showError = calibrateError)
        }

        // مساحة المخطط: السحب والقرص للتحريك والتكبير، والنقرة للتحديد أو الإضافة أو المعايرة.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .background(Color.White)
                .onSizeChanged { s ->
                    viewW = s.width
                    viewH = s.height
                    // A zero width means the canvas is not laid out yet; later resizes only update
                    // viewW/viewH and keep the current zoom.
                    if (!viewReady && s.width > 0) {
                        vm.resetView(s.width, s.height)
                        viewReady = true
                    }
                }
                .pointerInput(vm.calibrating, vm.addMode) {
                    // Outside calibration and add mode, handlePlanGestures also drags a touched
                    // camera; the loop below serves those two modes.
                    if (!vm.calibrating && !vm.addMode) awaitPointerEventScope { handlePlanGestures(vm) } else
                    awaitPointerEventScope {
                        while (true) {
                            val down = awaitFirstDown()
                            // Latest position of every finger still down, keyed by pointer id,
                            // starting with the first finger.
                            val touched = mutableMapOf<PointerId, Offset>(down.id to down.position)
                            val origin = down.position
                            // With one finger distOf gives 0, which the pinch step below treats as
                            // no previous distance.
                            var lastPinchDist = distOf(touched.values)
                            var lastPinchCenter = centroidOf(touched.values)
                            // Becomes true once the touch moves past the slop or uses two fingers,
                            // and then the touch is not treated as a tap.
                            var moved = false
                            while (true) {
                                val event = awaitPointerEvent()
                                val pressed = event.changes.filter { it.pressed }
                                // حدّث مواقع الأصابع القائمة، واحذف المرفوعة
                                for (c in event.changes) {
                                    // Lifted fingers are removed so touched.size counts only
                                    // fingers still down.
                                    if (c.pressed) touched[c.id] = c.position else touched.remove(c.id)
                                }
                                when {
                                    // Pan follows the centroid and zoom is the ratio of finger
                                    // distances, centred on the centroid; e.g. fingers 100 px
                                    // apart moving to 150 px call zoom(centroid, 1.5).
                                    touched.size >= 2 -> {
                                        // إصبعان/أكثر: قرص للتكبير وسحب مركزي
                                        val curDist = distOf(touched.values)
                                        val curCenter = centroidOf(touched.values)
                                        // When the second finger has just landed,
                                        // lastPinchDist is 0, so this event only records the
                                        // distance and centre, and avoids dividing by zero.
                                        if (lastPinchDist > 0f) {
                                            vm.pan(curCenter.x - lastPinchCenter.x, curCenter.y - lastPinchCenter.y)
                                            vm.zoom(curCenter, curDist / lastPinchDist)
                                        }
                                        lastPinchDist = curDist
                                        lastPinchCenter = curCenter
                                        moved = true
                                        pressed.forEach { it.consume() }
                                    }
                                    // One finger pans only after moving more than 12 px from where
                                    // it went down; e.g. 10 px away it can still be a tap, 13 px
                                    // away it pans by each event's delta.
                                    pressed.size == 1 -> {
                                        // A finger landing again after a pinch starts a new
                                        // baseline.
                                        lastPinchDist = 0f
                                        val c = pressed.first()
                                        // moved never resets, so after a pinch the remaining
                                        // finger keeps panning instead of tapping.
                                        if ((c.position - origin).getDistance() > 12f) moved = true
                                        if (moved) {
                                            vm.pan(c.position.x - c.previousPosition.x, c.position.y - c.previousPosition.y)
                                        }
                                        pressed.forEach { it.consume() }
                                    }
                                }
                                // The gesture ends only when every finger is up; then the tap
                                // decision below runs.
                                if (event.changes.none { it.pressed }) break
                            }
                            // إصبع واحد لمس وما تحركش → نقرة واحدة (تحديد/إضافة/معايرة…)
                            if (!moved) {
                                // The tap uses the first finger's down position, not where it was
                                // lifted.
                                handleTap(origin, vm)
                            }
                        }
                    }
                },
        ) {
            // Draws the plan from a snapshot of the view model taken at this recomposition, so any
            // state change redraws it.
            drawPlan(
                PlanDrawState(
                    planWidthM = planW,
                    planHeightM = planH,
                    cameras = vm.cameras,
                    blindCells = coverage?.blindCells ?: emptyList(),
                    scale = vm.scale,
                    offsetX = vm.offsetX,
                    offsetY = vm.offsetY,
                    planImage = vm.planBitmap,
                    pxPerMeter = project.pixelsPerMeter,
                    selectedCameraId = vm.selectedId,
                    refLine = if (vm.calibrating && vm.refStart != null) {
                        // refStart is checked in the condition; until the second point is tapped
                        // the start is paired with itself.
                        vm.refStart!! to (vm.refEnd ?: vm.refStart!!)
                    } else null,
                    showLabels = true,
                ),
            )
        }

        // ملخص التغطية
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            // The percentage is truncated, e.g. 87.9 shows as 87, and every figure shows 0 before
            // coverage exists.
            val percent = coverage?.percent?.toInt() ?: 0
            val count = vm.cameras.size
            val blind = coverage?.blindCells?.size ?: 0
            Text("التغطية: $percent%  •  الكاميرات: $count  •  النقط العمياء: $blind خلية")
        }
        // المقياس بعد المعايرة
        val pxPer = project.pixelsPerMeter
        // The scale line appears only once pxPerMeter has been set, and is truncated to whole
        // pixels.
        if (pxPer != null) {
            Text(
                "المقياس معاير: 1م = ${pxPer.toInt()} بكسل",
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }

        // لوحة تحرير الكاميرا المختارة
        if (selectedCamera != null) {
            CameraEditorPanel(selectedCamera, vm, scanViewModel)
        }
    }
}

@Composable
private fun CalibrationBar(vm: PlanViewModel, onResult: (Boolean) -> Unit, showError: Boolean) {
    // Guides the two-tap calibration flow; the points are set by handleTap while vm.calibrating is
    // true.
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF3E0)).padding(12.dp)) {
        Text("ضبط المقياس: دوس على نقطتين على الصورة فوق حاجة تعرف طولها (مثلًا حيطة).")
        // The prompt follows how many reference points have been tapped: none, only the start, or
        // both.
        Text(
            when {
                vm.refStart == null -> "لسه — دوس على أول نقطة"
                vm.refEnd == null -> "تمام — دوس على تاني نقطة"
                else -> "الخط جاهز — اكتب طوله الحقيقي بالمتر"
            },
        )
        Row {
            OutlinedTextField(
                value = vm.refRealMeters,
                onValueChange = vm::setRefRealMetersText,
                modifier = Modifier.weight(1f),
                label = { Text("الطول بالمتر") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Confirming needs both points; its Boolean result goes to onResult, which shows or
            // clears the error.
            val ready = vm.refStart != null && vm.refEnd != null
            Button(onClick = { onResult(vm.confirmCalibration()) }, modifier = Modifier.padding(start = 8.dp), enabled = ready) { Text("اعتماد") }
            TextButton(onClick = { vm.cancelCalibration() }) { Text("إلغاء") }
        }
        if (showError) Text("مش قادر أحسب المقياس — اتأكد من النقطتين والطول.")
    }
}

@Composable
private fun CameraEditorPanel(camera: PlanCamera, vm: PlanViewModel, scanViewModel: ScanViewModel) {
    // Each control writes a full copy of the camera through updateCamera, so the other fields keep
    // their current values.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .background(Color(0xFFF5F5F5))
            .padding(12.dp),
    ) {
        Row {
            OutlinedTextField(
                value = camera.name,
                onValueChange = { vm.updateCamera(camera.copy(name = it)) },
                modifier = Modifier.weight(1f),
                label = { Text("اسم الكاميرا") },
            )
            TextButton(onClick = { vm.deleteCamera(camera.id) }) { Text("حذف") }
        }

        // شريحة العدسة: زاوية الرؤية والمدى
        Text("العدسة: ${camera.lensMm}mm — زاوية الرؤية ${fovForLens(camera.lensMm).toInt()}° — المدى ${rangeForLens(camera.lensMm).toInt()}م — عرض التغطية على 10م: ${coverageWidthAt(10f, camera.lensMm).toInt()}م")
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            // The current lens is shown filled with a no-op click; matching uses exact float
            // equality, so a lens outside this list highlights no button.
            val lenses = listOf(2.8f, 4f, 6f, 8f, 12f)
            lenses.forEach { mm ->
                if (mm == camera.lensMm) {
                    Button(onClick = {}, modifier = Modifier.padding(end = 4.dp)) { Text("${mm}mm") }
                } else {
                    OutlinedButton(onClick = { vm.updateCamera(camera.copy(lensMm = mm)) }, modifier = Modifier.padding(end = 4.dp)) { Text("${mm}mm") }
                }
            }
        }

        // الاتجاه
        Text("الاتجاه: ${camera.directionDeg.toInt()}° (0=شرق، 90=جنوب)")
        // The direction can take any value from 0 to 360 degrees, with no steps.
        Slider(
            value = camera.directionDeg,
            onValueChange = { vm.updateCamera(camera.copy(directionDeg = it)) },
            valueRange = 0f..360f,
        )

        // الارتفاع → حساب النقطة العمياء تحت الكاميرا
        Text("الارتفاع: ${camera.heightM}م — النقطة العمياء تحتها: ${"%.1f".format(Locale.US, blindSpotRadius(camera))}م")
        // steps = 7 divides 2–6 m into 8 intervals, so height snaps to 0.5 m: 2, 2.5, … 6.
        Slider(
            value = camera.heightM,
            onValueChange = { vm.updateCamera(camera.copy(heightM = it)) },
            valueRange = 2f..6f,
            steps = 7,
        )

        // الميل
        Text("الميل لتحت: ${camera.tiltDeg.toInt()}°")
        // steps = 11 divides 0–60° into 12 intervals, so tilt snaps to 5° increments.
        Slider(
            value = camera.tiltDeg,
            onValueChange = { vm.updateCamera(camera.copy(tiltDeg = it)) },
            valueRange = 0f..60f,
            steps = 11,
        )

        // ربط بجهاز من السكانر
        Text("اربط بجهاز من السكانر:")
        // Linking needs devices already found by the scanner's view model.
        if (scanViewModel.devices.isEmpty()) {
            Text("مفيش أجهزة — امسح الشبكة الأول من تبويب السكانر.")
        } else {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Each camera holds one linked IP; tapping the linked device passes null to
                // unlink, tapping another links it instead.
                scanViewModel.devices.forEach { device ->
                    if (camera.linkedDeviceIp == device.ip) {
                        Button(onClick = { vm.linkDevice(camera.id, null) }, modifier = Modifier.padding(end = 4.dp)) {
                            Text("✓ ${device.ip} (إلغاء)")
                        }
                    } else {
                        OutlinedButton(onClick = { vm.linkDevice(camera.id, device.ip) }, modifier = Modifier.padding(end = 4.dp)) {
                            Text(device.ip)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// مركز مجموعة نقاط
internal fun centroidOf(points: Collection<Offset>): Offset {
    // Averages the points; the gesture loop always passes at least one point, since an empty
    // collection would give 0/0.
    var sx = 0f
    var sy = 0f
    points.forEach {
        sx += it.x
        sy += it.y
    }
    return Offset(sx / points.size, sy / points.size)
}

// بعد بين أول نقطتين (لقياس القرص)
internal fun distOf(points: Collection<Offset>): Float {
    // Only the first two points in iteration order count; touched is a mutableMapOf, which keeps
    // insertion order, so a third finger is ignored.
    val list = points.toList()
    if (list.size < 2) return 0f
    return (list[0] - list[1]).getDistance()
}

/**
 * Returns the camera whose screen position is closest to pos within 32 px, or null; e.g. scale 2,
 * offset (10, 20) and a camera at (50, 40) give screen (110, 100), so a tap at (120, 100) is 10 px
 * away and selects it.
 */
internal fun nearestCamera(pos: Offset, vm: PlanViewModel): PlanCamera? {
    var best: PlanCamera? = null
    var bestDist = 32f // بكسل شاشة — نطاق اللمس
    for (cam in vm.cameras) {
        val sx = vm.offsetX + cam.x * vm.scale
        val sy = vm.offsetY + cam.y * vm.scale
        val dist = (Offset(sx, sy) - pos).getDistance()
        if (dist < bestDist) {
            bestDist = dist
            best = cam
        }
    }
    return best
}

/**
 * Calibration wins over add mode, which wins over selection; add mode converts screen to plan,
 * e.g. tap (110, 100) with offset (10, 20) and scale 2 adds at (50, 40), then turns itself off
 * after one camera.
 */
internal fun handleTap(pos: Offset, vm: PlanViewModel) {
    when {
        // The raw screen position is passed on, not converted to plan coordinates.
        vm.calibrating -> vm.setRefPoint(pos)
        vm.addMode -> {
            val mx = (pos.x - vm.offsetX) / vm.scale
            val my = (pos.y - vm.offsetY) / vm.scale
            vm.addCamera(mx, my)
            vm.setAddModeEnabled(false)
        }
        else -> vm.select(nearestCamera(pos, vm)?.id)
    }
}
