/*
 * One frame's worth of plan data for drawPlan, built by PlanScreen for the canvas and by
 * renderPlanBitmap for export: plan size and cameras in metres, screen scale (px per metre) and
 * offset, the optional photo with its calibration, blind cells of cellM metres, the selected
 * camera, whether names are drawn, and the calibration line in screen pixels.
 */
package app.camerascanner.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import app.camerascanner.model.PlanCamera

data class PlanDrawState(
    val planWidthM: Float,
    val planHeightM: Float,
    val cameras: List<PlanCamera>,
    val blindCells: List<Pair<Int, Int>>,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val planImage: ImageBitmap? = null,
    val pxPerMeter: Float? = null,
    val cellM: Float = 0.5f,
    val selectedCameraId: String? = null,
    val showLabels: Boolean = true,
    val refLine: Pair<Offset, Offset>? = null,
)
