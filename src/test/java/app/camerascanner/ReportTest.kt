/*
 * Checks the project report through MainActivity while a Robolectric shadow takes over
 * PdfDocument, so pages are still drawn and written out. PdfStandIn gives each page a bitmap
 * canvas and writes a text body listing page sizes and whether each page's centre pixel was drawn.
 * openReport stores a project, opens its report and returns the coverage text read from the
 * projects card. export follows a share button to the chooser intent and maps the shared URI back
 * to a file in the cache.
 */
package app.camerascanner

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import app.camerascanner.model.PlanCamera
import app.camerascanner.model.Project
import app.camerascanner.planner.PlanStore
import app.camerascanner.ui.MainActivity
import app.camerascanner.ui.ScanViewModel
import java.io.File
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no native PDF writer: pages draw on bitmaps and writeTo emits a bare PDF listing their sizes. */
@Implements(PdfDocument::class)
class PdfStandIn {
    /**
     * Holds one bitmap per startPage call, in order, and writeTo lists them in the same order.
     */
    private val pages = mutableListOf<Bitmap>()
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bmp = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { pages += it }
        // Page's constructor is not accessible, so reflection opens it to return a page whose
        // canvas draws into the bitmap.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(bmp), info)
    }
    @Implementation fun finishPage(page: PdfDocument.Page) {}
    @Implementation fun close() {}
    @Implementation fun writeTo(out: OutputStream) = out.write(("%PDF-1.4\n" + pages.joinToString("\n") {
        "<< /Type /Page /MediaBox [0 0 ${it.width} ${it.height}] /Inked ${it.getPixel(it.width / 2, it.height / 2) != 0} >>"
    } + "\n%%EOF\n").toByteArray())
}

/** The project report with coverage, shopping list, installation check and PNG/PDF export. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [PdfStandIn::class])
class ReportTest {
    init { TestNet.offline("en"); TestNet.loopbackWifi() }
    private var gate: Process? = null

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() { gate?.destroy() }

    private fun shown(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The coverage text is read from the projects card before the report opens, so a caller can
     * compare it with what the report shows.
     */
    private fun openReport(vararg cams: PlanCamera): String {
        PlanStore.load(TestNet.ctx)
        PlanStore.update(TestNet.ctx, Project(id = "r1", name = "Site A", cameras = cams.toList()))
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Projects").performClick()
        // The unmerged tree is needed to read this text node on its own rather than as part of the
        // merged card.
        val card = rule.onNodeWithText("Coverage:", substring = true, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        rule.onNodeWithText("Site A").performClick()
        rule.onNodeWithText("التقرير").performScrollTo().performClick()
        shown("تقرير: Site A")
        return card.substringAfter("Coverage: ")
    }

    private fun export(button: String, done: String, mime: String): File {
        rule.onNodeWithText(button).performScrollTo().performClick()
        shown(done, 30_000)
        // The share is started from the application, and its shadow shows a chooser wrapping
        // ACTION_SEND with the file's MIME type and stream URI.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to mime, send.action to send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("app.camerascanner.fileprovider", uri.authority)
        // The file is read back from cacheDir/shared under the URI's last path segment.
        return File(TestNet.ctx.cacheDir, "shared/" + uri.lastPathSegment)
    }

    /** Scans, then the report marks the running linked camera found and the other missing, and both exports share real files. */
    @Test fun reportChecksScanAndExports() {
        gate = TestNet.camera("127.0.0.41", "Gate")
        val scan = ViewModelProvider(rule.activity)[ScanViewModel::class.java]
        repeat(3) {
            if (scan.devices.none { it.ip == "127.0.0.41" }) {
                rule.onNodeWithText("Scan network").performClick()
                shown("Scanning…")
                // A scan is over when the Scan network button is shown again.
                rule.waitUntil(60_000) { rule.onAllNodesWithText("Scan network").fetchSemanticsNodes().isNotEmpty() }
            }
        }
        // Gate is linked to the running camera, Door to an address with nothing listening and Yard
        // to none, so the check counts 1 of 2 linked cameras found.
        openReport(PlanCamera(name = "Gate", x = 5f, y = 5f, linkedDeviceIp = "127.0.0.41"),
            PlanCamera(name = "Door", x = 15f, y = 5f, lensMm = 2.8f, linkedDeviceIp = "127.0.0.42"),
            PlanCamera(name = "Yard", x = 10f, y = 10f))
        rule.onNodeWithText("عدد الكاميرات: 3").assertExists()
        rule.onNodeWithText("1 من 2 كاميرات ظهروا", substring = true).assertExists()
        rule.onNodeWithText("• Gate (127.0.0.41) ظهر ✅").assertExists()
        rule.onNodeWithText("• Door (127.0.0.42) مش ظاهر ❌", substring = true).assertExists()
        val png = export("🖼️ صورة", "تم تصدير الصورة ومشاركتها", "image/png")
        val img = png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }!!
        val pdf = export("📄 PDF", "تم تصدير الـ PDF ومشاركته", "application/pdf")
        // ISO-8859-1 maps each byte to one char, so the text matches the written bytes exactly.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        // Expects exactly one page, whose size equals the exported image's and whose centre was
        // drawn.
        assertEquals(listOf("${img.width} ${img.height}] /Inked true"), Regex("(?<=MediaBox \\[0 0 )[^>]+(?= >>)").findAll(text).map { it.value }.toList())
    }

    /** Before any scan: coverage agrees with the projects list, lenses are counted and sorted, and the check sends the user to scan. */
    @Test fun reportBeforeScan() {
        val pct = openReport(PlanCamera(name = "A", x = 2f, y = 2f, directionDeg = 45f, linkedDeviceIp = "127.0.0.42"),
            PlanCamera(name = "B", x = 18f, y = 2f, lensMm = 2.8f, directionDeg = 135f), PlanCamera(name = "C", x = 10f, y = 14f, directionDeg = 270f))
        rule.onNodeWithText("عدد الكاميرات: 3").assertExists()
        rule.onNodeWithText("نسبة التغطية: $pct").assertExists()
        val blind = rule.onNodeWithText("مساحة النقط العمياء:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
            .first().text.filter { it.isDigit() || it == '.' }.toFloat()
        val p = pct.trimEnd('%').toInt()
        // The default plan is 20 × 15 = 300 m², so the blind area must lie between (99 - p)% and
        // (100 - p)% of it; with p = 60 that is 117 to 120.
        assertTrue("$p% $blind", p in 1..99 && blind <= 300f * (100 - p) / 100 && blind >= 300f * (99 - p) / 100)
        // There is one 2.8 mm lens (B) and two at 4.0 mm (A and C, which set no lens). The counts
        // and sizes sit inside directional isolate marks, and the 2.8 row must be placed higher.
        val top = listOf("1\u2069 × عدسة \u20662.8mm", "2\u2069 × عدسة \u20664.0mm").map {
            rule.onNodeWithText(it, substring = true).fetchSemanticsNode().boundsInRoot.top
        }
        assertTrue(top[0] < top[1])
        rule.onNodeWithText("امسح الشبكة الأول", substring = true).assertExists()
        // The button leads back to the scanner screen.
        rule.onNodeWithText("🔍 روح للسكانر").performScrollTo().performClick()
        shown("Scan network")
    }
}
