/*
 * Exercises the projects list and the plan editor through MainActivity's drawer, and calls the
 * coverage functions directly. Each test starts offline in English on a loopback Wi-Fi, and
 * TestNet.coldStore makes PlanStore load again from its files as on a cold start. Plan taps go
 * through at(), which turns plan metres into root pixels at 20.55 px per metre below a fixed top
 * offset. The camera test scans first so that a found device can be linked, and its camera process
 * is destroyed after the test.
 */
package app.camerascanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.camerascanner.model.PlanCamera
import app.camerascanner.model.Project
import app.camerascanner.planner.PlanStore
import app.camerascanner.planner.blindAreaSqM
import app.camerascanner.planner.computeCoverage
import app.camerascanner.planner.isPointCovered
import app.camerascanner.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Projects and the plan, from MainActivity through the drawer (PlanStore reset to a cold start per test). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PlannerTest {
    init { TestNet.offline("en"); TestNet.loopbackWifi() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun projects() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Projects").performClick()
    }

    private fun create(name: String, w: String, h: String) {
        rule.onNodeWithText("Add project").performClick()
        rule.onNodeWithText("Site name").performTextInput(name)
        rule.onNodeWithText("Width (m)").performTextReplacement(w)
        rule.onNodeWithText("Height (m)").performTextReplacement(h)
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
    }

    /** Projects are created, opened and deleted (narrower screen: a text field in a dialog loops measuring under Robolectric at 411dp). */
    @Test @Config(qualifiers = "w320dp-h891dp") fun projectsCreateOpenDeleteAndSurviveRestart() {
        // The text is cut off inside a string, so the JSON cannot be parsed when the store loads.
        val cut = """[{"id": "p1", "name": "Old""""
        File(TestNet.ctx.filesDir, "projects.json").writeText(cut)
        TestNet.coldStore()
        projects()
        create("Shop", "30", "12.5")
        // A blank name and unusable sizes produce the New project card at 20 × 15.
        create(" ", "x", "-3")
        // The card shows 30 × 12 for a 12.5 m height, while the store check at the end confirms
        // that 12.5 is kept.
        rule.onNodeWithText("Area: 30م × 12م", substring = true).assertExists()
        rule.onNodeWithText("New project").assertExists()
        rule.onNodeWithText("Area: 20م × 15م", substring = true).assertExists()
        rule.onNodeWithText("Shop", substring = true).performClick()
        rule.onNodeWithText("المخطط والكاميرات والتغطية").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // Index 1 deletes New project, as the next line confirms.
        rule.onAllNodesWithText("Delete")[1].performClick() // first action on the freshly loaded list
        rule.onNodeWithText("New project").assertDoesNotExist()
        // Reloading from disk and relaunching checks that Shop persisted and that the deletion was
        // saved.
        TestNet.coldStore()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Area: 30م × 12م", substring = true).assertExists()
        rule.onNodeWithText("New project", substring = true).assertDoesNotExist()
        assertEquals(listOf("Shop" to 12.5f), PlanStore.all().map { it.name to it.planHeightM })
        // The unreadable file from before is kept, not written over.
        assertTrue(TestNet.ctx.filesDir.listFiles()!!.any { it.isFile && it.readText() == cut })
    }

    /**
     * Example: at(3f, 3f) is (61.65, 116 + 213.375 + 61.65 = 391.025), and the add loop passes top
     * 152, which places its taps 36 px lower.
     */
    private fun at(x: Float, y: Float, top: Float = 116f) = Offset(x * 20.55f, top + 213.375f + y * 20.55f)
    private fun tap(o: Offset) = rule.onRoot().performTouchInput { click(o) }
    private fun deselect() = tap(Offset(400f, 125f))
    private fun summary(): String = rule.onNodeWithText("التغطية:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    /**
     * Waits up to 60 s because the earlier scan must finish before its device appears.
     */
    private fun shown(t: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun cams() = PlanStore.all().single().cameras

    /** Cameras added, dragged, edited, deleted; plan image, view reset, device link (scale: see report). */
    @Test fun planCamerasImageViewAndLink() {
        cam = TestNet.camera("127.0.0.21", "Front Door")
        rule.onNodeWithText("Scan network").performClick()
        shown("127.0.0.21")
        PlanStore.add(TestNet.ctx, Project(name = "Site"))
        projects()
        rule.onNodeWithText("Site").performClick()
        // Each pass presses the add button, taps the spot and deselects, which gives cameras 1, 2
        // and 3 in this order.
        for ((x, y) in listOf(3f to 3f, 10f to 7f, 17f to 11f)) {
            rule.onNodeWithText("إضافة كاميرا +").performClick()
            // A second finger landing and lifting moves nothing and adds no camera.
            if (x == 3f) rule.onRoot().performTouchInput { down(0, at(x, y, 152f)); down(1, at(x, y, 152f) + Offset(100f, 0f)); up(1); up(0) }
            tap(at(x, y, 152f))
            deselect()
        }
        assertEquals(3, cams().size)
        val before = summary()
        // Four moves of (20, -10) drag camera 1 by 80 px right and 40 px up, which at 20.55 px per
        // metre is about 3.89 m and 1.95 m, as the next asserts check.
        rule.onRoot().performTouchInput { down(at(3f, 3f)); repeat(4) { moveBy(Offset(20f, -10f)) }; up() }
        assertNotEquals(before, summary())
        val moved = cams()[0]
        assertEquals(3f + 80 / 20.55f, moved.x, 0.01f)
        assertEquals(3f - 40 / 20.55f, moved.y, 0.01f)
        // Coverage recomputed over the 20 × 15 plan must match the percentage and the blind-cell
        // count shown in the summary.
        val cov = computeCoverage(20f, 15f, cams())
        assertTrue(summary().contains("${cov.percent.toInt()}%") && summary().contains("${cov.blindCells.size} خلية"))
        deselect()
        tap(at(10f, 7f))
        rule.onNode(hasSetTextAction()).assertTextEquals("اسم الكاميرا", "كاميرا 2")
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Slider 0 sets the direction to 90 and slider 2 sets the tilt to 45, then the lens chip
        // sets 8 mm.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        rule.onNodeWithText("8.0mm").performClick()
        rule.onNodeWithText("زاوية الرؤية 37° — المدى 40م", substring = true).assertExists()
        assertEquals(Triple(90f, 45f, 8f), cams()[1].let { Triple(it.directionDeg, it.tiltDeg, it.lensMm) })
        // Deleting the selected camera 2 leaves cameras 1 and 3, in order.
        rule.onNodeWithText("حذف").performClick()
        assertEquals(listOf("كاميرا 1", "كاميرا 3"), cams().map { it.name })
        rule.onNodeWithText("صورة المخطط").performClick()
        // The picker is answered with a 400 × 300 PNG from the cache, and the stored plan image
        // must have the same byte length.
        val png = File(TestNet.ctx.cacheDir, "plan.png")
        png.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val act = shadowOf(rule.activity)
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertEquals(png.length(), File(PlanStore.all().single().planImagePath!!).length())
        val c1 = at(3f + 80 / 20.55f, 3f - 40 / 20.55f)
        // Panning by four moves of (-15, 12) shifts the view 60 px left and 48 px down, so camera
        // 1 is now hit at c1 + (-60, 48).
        rule.onRoot().performTouchInput { down(Offset(400f, 140f)); repeat(4) { moveBy(Offset(-15f, 12f)) }; up() }
        tap(c1 + Offset(-60f, 48f))
        rule.onNode(hasSetTextAction()).assertTextEquals("اسم الكاميرا", "كاميرا 1")
        deselect()
        // After this button, the tap at the unshifted c1 selects camera 1 again, so the pan has
        // been undone.
        rule.onNodeWithText("ملء الشاشة").performClick()
        tap(c1)
        rule.onNodeWithText("127.0.0.21").performScrollTo().performClick()
        rule.onNodeWithText("✓ 127.0.0.21", substring = true).assertExists()
        assertEquals("127.0.0.21", cams()[0].linkedDeviceIp)
        deselect()
        rule.onNodeWithText("ضبط المقياس").performClick()
        // The two points are 10 plan metres apart, and entering 10 m should store about 20 pixels
        // per metre, within 1.5.
        tap(at(2f, 8f)); tap(at(12f, 8f))
        rule.onNode(hasSetTextAction() and hasText("الطول بالمتر")).performTextReplacement("10")
        rule.onNodeWithText("اعتماد").performClick()
        rule.onNodeWithText("المقياس معاير: 1م = ", substring = true).assertExists()
        assertEquals(20f, PlanStore.all().single().pixelsPerMeter!!, 1.5f)
    }

    /** Coverage rules: wedge by direction across the 0/360 wrap, lens range, overlap and blind area. */
    @Test fun coverageRules() {
        // The camera sits at the left edge facing 0° with a 2.8 mm lens. A copy turned to 350°
        // still covers (14, 6) across the 0/360 wrap. (16, 5) lies straight ahead but is not
        // covered, so the range ends before 16 m, and (14, 20) falls outside the wedge.
        val east = PlanCamera(name = "a", x = 0f, y = 5f, directionDeg = 0f, lensMm = 2.8f)
        val wrap = east.copy(directionDeg = 350f)
        assertTrue(isPointCovered(14f, 6f, wrap) && !isPointCovered(16f, 5f, east) && !isPointCovered(14f, 20f, east))
        val one = computeCoverage(20f, 10f, listOf(east))
        // A second camera at the right edge facing back produces overlapping cells and a higher
        // percentage.
        val two = computeCoverage(20f, 10f, listOf(east, east.copy(x = 20f, directionDeg = 180f)))
        assertTrue(one.overlapCells.isEmpty() && two.overlapCells.isNotEmpty() && two.percent > one.percent)
        // 800 cells on a 20 × 10 m plan means 0.5 m cells (40 × 20), so each blind cell counts as
        // 0.25 m².
        assertEquals(800, one.totalCells)
        assertEquals(one.blindCells.size * 0.25f, blindAreaSqM(one), 0f)
    }

    /**
     * Camera process started by planCamerasImageViewAndLink; it stays null in the other tests.
     */
    private var cam: Process? = null
    @After fun stop() { cam?.destroy() }
}
