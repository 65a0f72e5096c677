/*
 * Paints one frame of the floor plan onto a Compose DrawScope in fixed layers, each drawn over the
 * previous one: background photo or 1 m grid, blind-spot cells, camera field-of-view sectors, the
 * plan border, camera markers with optional names, and finally the calibration reference line.
 * Everything in plan space is held in meters and converted to screen pixels with the state's scale
 * and offset, while marker radii, strokes and label offsets stay fixed pixel sizes whatever the
 * zoom. Each camera's colour comes from its list index, so sectors and markers for the same camera
 * match.
 */
package app.camerascanner.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import app.camerascanner.planner.blindSpotRadius
import app.camerascanner.planner.fovForLens
import app.camerascanner.planner.rangeForLens
import kotlin.math.cos
import kotlin.math.sin

/**
 * Eight-colour palette shared by sectors and markers; cameras beyond the eighth reuse colours.
 */
val CAMERA_COLORS = listOf(
    Color(0xFF1565C0), Color(0xFF2E7D32), Color(0xFFEF6C00), Color(0xFF6A1B9A),
    Color(0xFF00838F), Color(0xFFC2185B), Color(0xFF5D4037), Color(0xFF455A64)
)
/**
 * Wraps the index around the palette, e.g. index 9 gives 9 % 8 = 1, the second colour.
 */
fun cameraColor(index: Int): Color = CAMERA_COLORS[index % CAMERA_COLORS.size]

fun DrawScope.drawPlan(state: PlanDrawState) {
    // sf is screen pixels per plan meter and (ox, oy) is where the plan's 0,0 corner lands on
    // screen; every plan-space value below goes through x * sf + ox.
    val sf = state.scale
    val ox = state.offsetX
    val oy = state.offsetY
    val planWPx = state.planWidthM * sf
    val planHPx = state.planHeightM * sf

    // 1) Background: plan photo scaled to its meter extents if imported,
    //    else a 1 m grid.
    state.planImage?.let { bmp ->
        val ppm = state.pxPerMeter
        // With a known pixels-per-meter the photo keeps its own measured size, e.g. a 2000 px wide
        // photo at 100 px/m is 20 m, drawn 1000 px wide at sf 50; without it the photo is
        // stretched to the plan rectangle.
        val (dstW, dstH) = if (ppm != null && ppm > 0f) {
            (bmp.width / ppm * sf).toInt() to (bmp.height / ppm * sf).toInt()
        } else planWPx.toInt() to planHPx.toInt()
        drawImage(
            image = bmp,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bmp.width, bmp.height),
            dstOffset = IntOffset(ox.toInt(), oy.toInt()),
            dstSize = IntSize(dstW, dstH),
        )
    } ?: run {
        drawRect(Color(0xFFF5F5F5), Offset(ox, oy), Size(planWPx, planHPx))
        val gridCol = Color(0xFFE0E0E0)
        val step = 1f
        var x = 0f
        // Lines start at 0 and include the far edge only when the size is a whole number of
        // meters, e.g. a 10.5 m plan gets lines at 0 to 10.
        while (x <= state.planWidthM) { drawLine(gridCol, Offset(ox + x * sf, oy), Offset(ox + x * sf, oy + planHPx)); x += step }
        var y = 0f
        while (y <= state.planHeightM) { drawLine(gridCol, Offset(ox, oy + y * sf), Offset(ox + planWPx, oy + y * sf)); y += step }
    }

    // 2) Blind-spot heat cells
    state.blindCells.forEach { (gx, gy) ->
        drawRect(
            color = Color.Red.copy(alpha = 0.22f),
            topLeft = Offset(ox + gx * state.cellM * sf, oy + gy * state.cellM * sf),
            size = Size(state.cellM * sf, state.cellM * sf),
        )
    }

    // 3) FOV sectors
    state.cameras.forEachIndexed { i, cam ->
        val color = cameraColor(i)
        // Camera position in meters converted to screen pixels; the range is scaled the same way
        // so the sector radius tracks zoom.
        val cx = ox + cam.x * sf
        val cy = oy + cam.y * sf
        val rangePx = rangeForLens(cam.lensMm) * sf
        val fov = fovForLens(cam.lensMm)
        // Compose arcs measure degrees clockwise from the positive x axis, which matches the
        // cos/sin edge lines below because screen y grows downward, so the edges sit on the
        // sector's borders.
        drawArc(
            color = color.copy(alpha = 0.22f), startAngle = cam.directionDeg - fov / 2f,
            sweepAngle = fov, useCenter = true,
            topLeft = Offset(cx - rangePx, cy - rangePx), size = Size(rangePx * 2, rangePx * 2),
        )
        val a0 = Math.toRadians((cam.directionDeg - fov / 2f).toDouble())
        val a1 = Math.toRadians((cam.directionDeg + fov / 2f).toDouble())
        drawLine(color, Offset(cx, cy), Offset(cx + rangePx * cos(a0).toFloat(), cy + rangePx * sin(a0).toFloat()))
        drawLine(color, Offset(cx, cy), Offset(cx + rangePx * cos(a1).toFloat(), cy + rangePx * sin(a1).toFloat()))
        val blindPx = blindSpotRadius(cam) * sf
        // Blind-spot rings under 2 px across the radius are skipped as too small to see at the
        // current zoom.
        if (blindPx > 2f) drawCircle(Color.Red.copy(alpha = 0.5f), blindPx, Offset(cx, cy), style = Stroke(2f))
    }

    // 4) Plan border
    drawRect(Color(0xFF424242), Offset(ox, oy), Size(planWPx, planHPx), style = Stroke(4f))

    // 5) Camera markers + labels (labels via native canvas)
    // One bold paint built per frame serves both the camera names and the reference-line length
    // label.
    val labelSize = 13.sp.toPx()
    val textPaint = android.graphics.Paint().apply {
        color = android.graphics.Color.BLACK; textSize = labelSize
        typeface = android.graphics.Typeface.DEFAULT_BOLD; isAntiAlias = true
    }
    state.cameras.forEachIndexed { i, cam ->
        val color = cameraColor(i)
        val cx = ox + cam.x * sf
        val cy = oy + cam.y * sf
        // The selected camera gets a larger translucent halo behind the normal marker.
        if (cam.id == state.selectedCameraId) {
            drawCircle(color.copy(alpha = 0.30f), 26f, Offset(cx, cy))
            drawCircle(color, 26f, Offset(cx, cy), style = Stroke(3f))
        }
        // Marker radii are raw pixels, not scaled by sf, so markers stay the same size when
        // zooming.
        drawCircle(Color.White, 14f, Offset(cx, cy))
        drawCircle(color, 14f, Offset(cx, cy), style = Stroke(3f))
        drawCircle(color, 5f, Offset(cx, cy))
        // direction notch
        val a = Math.toRadians(cam.directionDeg.toDouble())
        // A 24 px line from the centre shows the camera's direction using the same angle
        // convention as the sector.
        drawLine(color, Offset(cx, cy), Offset(cx + 24f * cos(a).toFloat(), cy + 24f * sin(a).toFloat()), 3f)

        if (state.showLabels) {
            // Camera name next to the marker
            drawContext.canvas.nativeCanvas.drawText(cam.name, cx + 18f, cy - 18f, textPaint)
        }
    }

    // 6) Calibration reference line
    state.refLine?.let { (p1, p2) ->
        drawLine(Color.Red, p1, p2, 4f)
        drawCircle(Color.Red, 8f, p1)
        drawCircle(Color.Red, 8f, p2)
        // Endpoints are used directly as screen coordinates without the plan scale or offset, so
        // the label gives the on-screen pixel length, e.g. points 300 px apart read 300.
        val px = (p2 - p1).getDistance()
        drawContext.canvas.nativeCanvas.drawText(
            "${px.toInt()} بكسل",
            (p1.x + p2.x) / 2f + 10f, (p1.y + p2.y) / 2f - 10f, textPaint,
        )
    }
}
