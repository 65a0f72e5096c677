/*
 * Estimates what plan cameras see: lens focal length gives a field of view over a fixed sensor
 * width, and that angle plus a per-lens range decides whether a point lies inside a camera's
 * wedge. computeCoverage tests grid cell centres against every camera to build a CoverageResult.
 */
package app.camerascanner.planner

import app.camerascanner.model.PlanCamera
import kotlin.math.sqrt

const val SENSOR_WIDTH_MM = 5.4f

/**
 * Full horizontal angle 2·atan(sensor/(2·lens)) in degrees: about 88° at 2.8 mm and 68° at 4 mm.
 */
fun fovForLens(lensMm: Float): Float {
    return Math.toDegrees(2 * Math.atan(SENSOR_WIDTH_MM.toDouble() / (2 * lensMm))).toFloat()
}

/**
 * Reduces to distance·sensor/lens, so at 10 m a 4 mm lens spans 13.5 m.
 */
fun coverageWidthAt(distanceM: Float, lensMm: Float): Float {
    val fov = fovForLens(lensMm)
    return (2 * distanceM * Math.tan(Math.toRadians(fov / 2.0))).toFloat()
}

// Radius of the unseen area directly below a camera mounted at heightM and tilted down by tiltDeg.
fun blindSpotRadius(cam: PlanCamera): Float {
    val halfFov = fovForLens(cam.lensMm) / 2f
    // Angle of the view's lower edge below horizontal, treated as straight down from 89°; a 4 mm
    // lens (half angle 34°) tilted 30° at 3 m gives 3/tan 64° ≈ 1.46 m.
    val totalDown = cam.tiltDeg + halfFov
    if (totalDown >= 89f) return 0f
    val tanDown = Math.tan(Math.toRadians(totalDown.toDouble())).toFloat()
    if (tanDown <= 0.01f) return 0f
    return cam.heightM / tanDown
}

// Maximum useful viewing distance for the standard lens sizes; any other lens gets 50 m.
fun rangeForLens(lensMm: Float): Float = when {
    lensMm == 2.8f -> 15f
    lensMm == 4.0f -> 20f
    lensMm == 6.0f -> 30f
    lensMm == 8.0f -> 40f
    else -> 50f
}

fun normalizeAngle(deg: Float): Float {
    // Kotlin's % keeps the dividend's sign, so the corrections keep the result within [-180, 180]:
    // 350 becomes -10, and -190 becomes 170.
    var a = deg % 360f
    if (a > 180f) a -= 360f
    if (a < -180f) a += 360f
    return a
}

fun isPointCovered(px: Float, py: Float, cam: PlanCamera): Boolean {
    val dx = px - cam.x
    val dy = py - cam.y
    val dist = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    val maxRange = rangeForLens(cam.lensMm)
    if (dist > maxRange) return false
    // Bearing is measured in plan coordinates from the +x axis toward +y; height and tilt play no
    // part in this test.
    val bearing = Math.toDegrees(kotlin.math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
    val diff = normalizeAngle(bearing - cam.directionDeg)
    val halfFov = fovForLens(cam.lensMm) / 2f
    return kotlin.math.abs(diff) <= halfFov
}

fun computeCoverage(
    planW: Float, planH: Float,
    cams: List<PlanCamera>,
    cellM: Float = 0.5f
): CoverageResult {
    // Truncation drops partial edge cells; a 20 × 15 m plan at 0.5 m gives 40 × 30 = 1200 cells.
    val cols = (planW / cellM).toInt().coerceAtLeast(1)
    val rows = (planH / cellM).toInt().coerceAtLeast(1)
    val blind = mutableListOf<Pair<Int, Int>>()
    val overlap = mutableListOf<Pair<Int, Int>>()
    var covered = 0
    for (r in 0 until rows) {
        for (c in 0 until cols) {
            val cx = (c + 0.5f) * cellM
            val cy = (r + 0.5f) * cellM
            val count = cams.count { isPointCovered(cx, cy, it) }
            if (count > 0) { covered++; if (count >= 2) overlap.add(c to r) }
            else blind.add(c to r)
        }
    }
    val total = cols * rows
    val pct = if (total == 0) 0f else covered * 100f / total
    return CoverageResult(pct, blind, overlap, covered, total)
}

/**
 * cellM must match the size given to computeCoverage.
 */
fun blindAreaSqM(result: CoverageResult, cellM: Float = 0.5f): Float =
    result.blindCells.size * cellM * cellM
