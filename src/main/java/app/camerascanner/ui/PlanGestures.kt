/*
 * Runs an endless pointer-event loop that turns raw touches into plan edits on the view model: one
 * finger drags a hit camera or pans, a second finger switches to pinch zoom with centroid pan, and
 * a short, nearly still lift counts as a tap. Down position, down time and current position are
 * kept per pointer id, and the number of tracked pointers decides which mode a move event takes. A
 * camera drag ends when its own pointer lifts, at which point the view model is asked to persist.
 */
package app.camerascanner.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChanged

/** Custom gesture loop: 1 finger = pan / tap-select / drag-camera; 2 fingers = pinch zoom + pan. */
suspend fun AwaitPointerEventScope.handlePlanGestures(vm: PlanViewModel) {
    // Current position of every pressed pointer
    val pointerPos = mutableMapOf<PointerId, Offset>()
    // Where and when each pointer went down, for tap detection
    val downPos = mutableMapOf<PointerId, Offset>()
    // Down time per pointer; a missing entry at lift time falls back to 0, which makes the tap's
    // time check fail.
    val downTime = mutableMapOf<PointerId, Long>()
    // Camera being dragged and the pointer that owns the drag; both are cleared together when
    // pinch starts or that pointer lifts.
    var dragCamId: String? = null
    var dragPointer: PointerId? = null
    // Set by any camera drag, pan or pinch, and cleared on every new down; it stops a finished
    // gesture from also firing a tap.
    var gestureMoved = false
    // Pinch baseline: distance and centroid at the previous pinch step, reset when fewer than two
    // pointers remain.
    var lastPinchDist = 0f
    var lastPinchCentroid: Offset? = null

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes

        // ── Track down/up across pointers ──
        for (c in pressed) {
            if (c.changedToDown()) {
                pointerPos[c.id] = c.position
                downPos[c.id] = c.position
                downTime[c.id] = c.uptimeMillis
                // Single-finger down: hit camera to drag
                if (pointerPos.size == 1 && !vm.calibrating && !vm.addMode) {
                    // Hit testing only happens for the first finger and outside calibration and
                    // add modes, so those modes never start a camera drag.
                    val hit = nearestCamera(c.position, vm)
                    if (hit != null) {
                        dragCamId = hit.id; dragPointer = c.id
                        vm.select(hit.id)
                    }
                }
                // Second finger: enter pinch mode
                if (pointerPos.size == 2) {
                    // A second finger ends any camera drag so the move events go to pinch
                    // handling instead; the moves made so far are persisted as on release.
                    if (dragCamId != null) vm.persist()
                    dragCamId = null; dragPointer = null
                    lastPinchCentroid = centroidOf(pointerPos.values)
                    lastPinchDist = distOf(pointerPos.values)
                }
                gestureMoved = false
            } else if (c.changedToUp()) {
                val downAt = downPos.remove(c.id)
                val downAtTime = downTime.remove(c.id) ?: 0L
                // A tap needs the finger to lift under 14 px from where it went down and within
                // 600 ms.
                val isTap = downAt != null &&
                    (c.position - downAt).getDistance() < 14f &&
                    (c.uptimeMillis - downAtTime) < 600L
                val thisPointer = c.id == dragPointer
                pointerPos.remove(c.id)
                // Drag-camera release
                if (thisPointer) {
                    dragCamId = null; dragPointer = null
                    // Camera moves are applied live during the drag and persisted once, on release
                    // of the dragging pointer.
                    vm.persist()
                }
                // Tap without any movement while pressed
                if (isTap && pointerPos.isEmpty() && !gestureMoved) {
                    // Only the last lifted finger can tap, and only if nothing moved during the
                    // gesture.
                    handleTap(c.position, vm)
                }
                if (pointerPos.size < 2) {
                    lastPinchCentroid = null; lastPinchDist = 0f
                }
            } else if (c.positionChanged()) {
                // The previous position gives the per-event delta; if it is missing the delta
                // becomes zero.
                val prev = pointerPos[c.id]
                pointerPos[c.id] = c.position

                // Single-finger drag-camera
                if (dragCamId != null && c.id == dragPointer) {
                    // Screen delta divided by scale gives a plan-meter delta, e.g. 50 px at scale
                    // 25 moves the camera 2 m.
                    val dx = (c.position.x - (prev ?: c.position).x) / vm.scale
                    val dy = (c.position.y - (prev ?: c.position).y) / vm.scale
                    if (dx != 0f || dy != 0f) {
                        vm.moveCamera(dragCamId, dx, dy)
                        gestureMoved = true
                    }
                    c.consume()
                    // The dragging pointer's event is consumed and skips pan and pinch handling.
                    continue
                }

                // One finger pans; two or more pinch-zoom and pan
                if (pointerPos.size == 1) {
                    val delta = c.position - (prev ?: c.position)
                    // Moves of 0.5 px or less are ignored, yet the new position is already stored,
                    // so small moves do not build up into a pan.
                    if (delta.getDistance() > 0.5f) {
                        vm.pan(delta.x, delta.y)
                        gestureMoved = true
                    }
                    c.consume()
                } else if (pointerPos.size >= 2) {
                    val centroid = centroidOf(pointerPos.values)
                    val dist = distOf(pointerPos.values)
                    // The first move after entering pinch only records a baseline because
                    // lastPinchDist is still 0.
                    if (lastPinchDist > 0f && dist > 0f) {
                        // Zoom uses the ratio to the previous step, e.g. fingers going from 200 px
                        // to 220 px apart zoom by 1.1 around the current centroid.
                        val pinchScale = dist / lastPinchDist
                        val lastCentroid = lastPinchCentroid ?: centroid
                        vm.zoom(centroid, pinchScale)
                        // Centroid movement pans the plan, so two fingers can zoom and move at
                        // once.
                        vm.pan(centroid.x - lastCentroid.x, centroid.y - lastCentroid.y)
                    }
                    lastPinchCentroid = centroid
                    c.consume()
                    lastPinchDist = dist
                    gestureMoved = true
                }
            }
        }
    }
}
