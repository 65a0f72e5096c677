/*
 * Holds the editing state for one floor-plan project: the project with its cameras, a screen
 * transform, selection and mode flags, calibration taps and the decoded plan image, all as Compose
 * state that the UI reads. Every camera edit builds a new Project copy through setProject, and
 * each edit saves it to PlanStore except drag moves, which wait for persist(). Coverage is derived
 * from the current project, so it refreshes after each edit. Screen position is offset plus meters
 * times scale, and pan, zoom, resetView and calibration all use that mapping. Calibration runs in
 * order: startCalibration, two setRefPoint taps, the distance text, then confirmCalibration.
 */
package app.camerascanner.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import app.camerascanner.model.PlanCamera
import app.camerascanner.model.Project
import app.camerascanner.planner.CoverageResult
import app.camerascanner.planner.PlanStore
import app.camerascanner.planner.computeCoverage
import java.io.File

/** ViewModel for one floor plan: camera CRUD, pan/zoom, calibration, and coverage computation. */
class PlanViewModel(application: Application, private val projectId: String) :
    AndroidViewModel(application) {

    // ── Project state ─────────────────────────────────────────────────────────
    var project: Project? by mutableStateOf(null)
        private set

    val cameras: List<PlanCamera> get() = project?.cameras ?: emptyList()
    /**
     * Recomputed only when the project state it reads changes; null while no project is loaded.
     */
    val coverage: CoverageResult? by derivedStateOf {
        val p = project ?: return@derivedStateOf null
        computeCoverage(p.planWidthM, p.planHeightM, p.cameras)
    }

    // ── Canvas view transform (screen px) ─────────────────────────────────────
    var scale by mutableFloatStateOf(20f)   // screen px per meter
        private set
    var offsetX by mutableFloatStateOf(0f)
        private set
    var offsetY by mutableFloatStateOf(0f)
        private set

    // ── Selection / interaction mode ──────────────────────────────────────────
    var selectedId by mutableStateOf<String?>(null)
        private set
    var addMode by mutableStateOf(false)
        private set
    var calibrating by mutableStateOf(false)
        private set

    // Calibration temp state
    var refStart by mutableStateOf<Offset?>(null)
        private set
    var refEnd by mutableStateOf<Offset?>(null)
        private set
    var refRealMeters by mutableStateOf("")
        private set

    // ── Plan image bitmap ─────────────────────────────────────────────────────
    var planBitmap by mutableStateOf<ImageBitmap?>(null)
        private set

    init {
        // The store must be loaded before get() can find the project, and the bitmap path comes
        // from that project.
        PlanStore.load(getApplication())
        project = PlanStore.get(projectId)
        loadBitmap()
    }

    private fun loadBitmap() {
        val path = project?.planImagePath ?: return
        // A missing, undecodable or failing file leaves planBitmap unchanged rather than clearing
        // it.
        runCatching {
            val bmp = BitmapFactory.decodeFile(path)?.asImageBitmap()
            if (bmp != null) planBitmap = bmp
        }
    }

    // ── Camera CRUD ───────────────────────────────────────────────────────────

    private fun setProject(p: Project, persist: Boolean = true) {
        project = p
        if (persist) PlanStore.update(getApplication(), p)
    }

    fun persist() {
        project?.let { PlanStore.update(getApplication(), it) }
    }

    fun addCamera(xM: Float, yM: Float) {
        val p = project ?: return
        // The number is the count after adding, so deleting a camera and adding another can repeat
        // a number.
        val num = p.cameras.size + 1
        val cam = PlanCamera(
            name = "كاميرا $num",
            x = xM.coerceIn(0f, p.planWidthM),
            y = yM.coerceIn(0f, p.planHeightM),
        )
        setProject(p.copy(cameras = p.cameras + cam))
        selectedId = cam.id
    }

    fun updateCamera(updated: PlanCamera) {
        val p = project ?: return
        setProject(
            p.copy(cameras = p.cameras.map { if (it.id == updated.id) updated else it }),
        )
    }

    fun deleteCamera(id: String) {
        val p = project ?: return
        setProject(
            p.copy(cameras = p.cameras.filterNot { it.id == id }),
        )
        if (selectedId == id) selectedId = null
    }

    fun moveCamera(id: String, dxM: Float, dyM: Float) {
        val p = project ?: return
        val cam = p.cameras.firstOrNull { it.id == id } ?: return
        val moved = cam.copy(
            x = (cam.x + dxM).coerceIn(0f, p.planWidthM),
            y = (cam.y + dyM).coerceIn(0f, p.planHeightM),
        )
        // Drags call this on each step and skip saving; the caller is expected to call persist()
        // when the drag ends.
        setProject(
            p.copy(cameras = p.cameras.map { if (it.id == id) moved else it }),
            persist = false,
        )
    }

    fun select(id: String?) { selectedId = id }
    /**
     * Add mode and calibration exclude each other; turning add mode on ends calibration.
     */
    fun setAddModeEnabled(enabled: Boolean) { addMode = enabled; if (enabled) calibrating = false }

    // ── Pan / Zoom ────────────────────────────────────────────────────────────

    fun pan(dxPx: Float, dyPx: Float) { offsetX += dxPx; offsetY += dyPx }

    fun zoom(centroid: Offset, ratio: Float) {
        // Keeps the plan point under the pinch centroid fixed. Example: scale 20, ratio 2 gives
        // 40, factor 2; with centroid x 100 and offsetX 0, offsetX becomes -100, and the point 5 m
        // in still draws at 5×40−100 = 100 px. At the 300 clamp, factor is 1 and offsets stay.
        val newScale = (scale * ratio).coerceIn(5f, 300f)
        val factor = newScale / scale
        offsetX = centroid.x - (centroid.x - offsetX) * factor
        offsetY = centroid.y - (centroid.y - offsetY) * factor
        scale = newScale
    }

    fun resetView(canvasW: Int, canvasH: Int) {
        val p = project ?: return
        // Fits and centers the plan. Example: canvas 1000×800 and plan 20×10 m give min(50, 80) =
        // 50, offsetX 0 and offsetY (800−500)/2 = 150.
        val s = minOf(canvasW / p.planWidthM, canvasH / p.planHeightM).coerceIn(5f, 300f)
        scale = s
        offsetX = (canvasW - p.planWidthM * s) / 2f
        offsetY = (canvasH - p.planHeightM * s) / 2f
    }

    // ── Image import + calibration ────────────────────────────────────────────

    fun importImage(uri: Uri) {
        // A failed import returns before the project changes, so the old image and path stay.
        val path = PlanStore.importPlanImage(getApplication(), projectId, uri) ?: return
        val p = project ?: return
        setProject(p.copy(planImagePath = path))
        loadBitmap()
    }

    fun startCalibration() {
        // Calibration measures on the image, so it cannot start without a decoded bitmap.
        if (planBitmap == null) return
        calibrating = true
        addMode = false
        refStart = null; refEnd = null; refRealMeters = ""
    }

    fun cancelCalibration() {
        calibrating = false; refStart = null; refEnd = null
    }

    /** Called on canvas tap while calibrating — sets ref point A then B. */
    fun setRefPoint(screen: Offset) {
        when {
            refStart == null -> refStart = screen
            refEnd == null -> refEnd = screen
            else -> { refStart = screen; refEnd = null }
        }
    }

    fun setRefRealMetersText(text: String) {
        refRealMeters = text
    }

    /** Confirm calibration: compute pixels-per-meter from measured distance. */
    fun confirmCalibration(): Boolean {
        val a = refStart ?: return false
        val b = refEnd ?: return false
        val p = project ?: return false
        val bmp = planBitmap ?: return false
        val realM = refRealMeters.toFloatOrNull() ?: return false
        if (realM <= 0f) return false
        // Any missing input or non-positive value returns false and leaves calibration running so
        // the user can retry.
        val screenDist = (b - a).getDistance()
        // screen px distance → bitmap px distance using current scale
        val displayedPlanWidthPx = p.planWidthM * scale
        if (displayedPlanWidthPx <= 0f) return false
        // Assumes the bitmap is drawn stretched across the plan width. Example: plan 20 m at scale
        // 20 gives 400 px on screen; with a 2000 px wide bitmap, a 100 px tap distance is 500
        // bitmap px, and 5 m gives 100 px per meter.
        val bitmapPxDist = screenDist * bmp.width / displayedPlanWidthPx
        val ppm = bitmapPxDist / realM
        if (ppm <= 0f) return false
        setProject(p.copy(pixelsPerMeter = ppm))
        calibrating = false; refStart = null; refEnd = null
        return true
    }

    // ── Device linking ────────────────────────────────────────────────────────

    fun linkDevice(cameraId: String, deviceIp: String?) {
        val p = project ?: return
        setProject(
            p.copy(cameras = p.cameras.map {
                // A null deviceIp clears the camera's link.
                if (it.id == cameraId) it.copy(linkedDeviceIp = deviceIp) else it
            }),
        )
    }
}

/** File handle for the project's plan image, or null if absent. */
fun Project.planImageFile(): File? = planImagePath?.let { File(it) }?.takeIf { it.exists() }
