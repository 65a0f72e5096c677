/*
 * Turns a project's plan into a shareable PNG or single-page PDF and hands it to the system share
 * sheet. renderPlanBitmap draws the plan offscreen through drawPlan. withSummary then adds a white
 * footer with the camera count, coverage, blind area and a lens shopping list, in English or
 * Arabic layout. Both export functions write into a "shared" folder under the cache directory and
 * return null if any step throws. shareFile then exposes the file through a FileProvider content
 * URI.
 */
package app.camerascanner.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.Canvas as AndroidCanvas

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.FileProvider

import app.camerascanner.model.PlanCamera
import app.camerascanner.model.Project
import app.camerascanner.planner.CoverageResult
import app.camerascanner.planner.blindAreaSqM

import java.util.Locale


/**
 * Renders the current plan headlessly into an Android Bitmap using Compose's
 * CanvasDrawScope, so we can reuse drawPlan() for PNG/PDF export.
 */
fun renderPlanBitmap(
    project: Project,
    cameras: List<PlanCamera>,
    coverage: CoverageResult?,
    planBitmap: ImageBitmap?,
    widthPx: Int = 1600,
    heightPx: Int = 1200
): Bitmap {
    val bmp = ImageBitmap(widthPx, heightPx)
    val canvas = Canvas(bmp)
    // Takes the smaller pixels-per-metre ratio so the whole plan fits, then centres it on the
    // other axis; e.g. a 20 m × 10 m plan on 1600 × 1200 gives min(80, 120) = 80, a 1600 × 800
    // drawing, offX 0 and offY 200.
    val scale = minOf(widthPx / project.planWidthM, heightPx / project.planHeightM)
    val offX = (widthPx - project.planWidthM * scale) / 2f
    val offY = (heightPx - project.planHeightM * scale) / 2f
    // Without a coverage result, no blind cells are drawn.
    val blind = coverage?.blindCells ?: emptyList()
    val state = PlanDrawState(
        planWidthM = project.planWidthM, planHeightM = project.planHeightM,
        cameras = cameras, blindCells = blind, selectedCameraId = null,
        scale = scale, offsetX = offX, offsetY = offY, planImage = planBitmap,
        pxPerMeter = project.pixelsPerMeter,
        refLine = null, showLabels = true
    )
    val scope = CanvasDrawScope()
    // A density of 1 makes one dp equal one bitmap pixel, so drawPlan's sizes land unscaled in the
    // export.
    scope.draw(Density(1f), LayoutDirection.Ltr, canvas,
        Size(widthPx.toFloat(), heightPx.toFloat())) { drawPlan(state) }
    return bmp.asAndroidBitmap()
}

/** The plan plus a footer strip with the coverage numbers and the bill of materials. */
private fun withSummary(
    context: Context,
    plan: Bitmap,
    cameras: List<PlanCamera>,
    coverage: CoverageResult?,
    lang: String
): Bitmap {
    val en = lang == "en"
    val pad = 64
    val w = plan.width
    // A little room for the credit line when branding is enabled.
    val h = plan.height + 132 + if (ReportBranding.enabled) 78 else 24
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val cnv = AndroidCanvas(out)
    cnv.drawColor(Color.WHITE)
    cnv.drawBitmap(plan, 0f, 0f, null)

    // Divider.
    val line = Paint().apply { color = 0xFFE2E8F0.toInt(); strokeWidth = 2f }
    cnv.drawLine(pad.toFloat(), plan.height + 20f, (w - pad).toFloat(),
        plan.height + 20f, line)

    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1E293B.toInt(); textSize = 34f
        typeface = Typeface.DEFAULT
        textAlign = if (en) Paint.Align.LEFT else Paint.Align.RIGHT
    }
    val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF7A8797.toInt(); textSize = 27f
        typeface = Typeface.DEFAULT
        textAlign = if (en) Paint.Align.LEFT else Paint.Align.RIGHT
    }
    // English text is left-aligned from the left padding; any other language is right-aligned
    // against the right padding.
    val x = if (en) pad.toFloat() else (w - pad).toFloat()
    val total = cameras.size
    // Coverage is truncated toward zero, e.g. 87.9 shows as 87, and reads 0 when there is no
    // result.
    val pct = coverage?.percent?.toInt() ?: 0
    // Locale.US keeps a period as the decimal separator whatever the device locale, e.g. 3.46
    // becomes "3.5".
    val blind = "%.1f".format(Locale.US, coverage?.let { blindAreaSqM(it) } ?: 0f)

    // Shopping list — cameras grouped by lens, each on an isolating Unicode mark so a LTR
    // line never scrambles inside an Arabic sentence (and vice versa).
    val bom = cameras.groupBy { it.lensMm }
        .toSortedMap()
        .entries.joinToString(" · ") { "\u2066${it.value.size} × ${it.key}mm\u2069" }

    val line1 = if (en)
        "Cameras: $total  ·  Coverage: $pct%  ·  Blind area: $blind m²"
    else
        "الكاميرات: \u2066$total\u2069  ·  التغطية: \u2066$pct%\u2069  ·  النقط العميا: " +
            "\u2066$blind\u2069 م²"
    // bom is blank only when the camera list is empty, because every group adds at least its
    // isolate marks.
    val line2 = if (bom.isBlank())
        (if (en) "Shopping list: no cameras yet"
         else "قائمة التسوق: مفيش كاميرات لسه")
    else
        (if (en) "Shopping list: " else "قائمة التسوق: ") + bom

    // Both lines use the larger title paint, with baselines 74 and 126 px below the plan, inside
    // the 132 px band.
    cnv.drawText(line1, x, plan.height + 74f, title)
    cnv.drawText(line2, x, plan.height + 126f, title)
    // Credit line, drawn only when branding is enabled.
    if (ReportBranding.enabled) {
        val credit = (if (en) "Sam Example" else "سامي المثال") + "  ·  " +
            (if (en) "WhatsApp +20 100 000 0000"
             else "واتساب \u2066+20 100 000 0000\u2069")
        // The credit sits 28 px above the bottom edge, inside the 78 px margin reserved for it.
        cnv.drawText(credit, x, h - 28f, small)
    }
    return out
}

/**
 * Produces a single PNG of the plan with a summary footer (coverage % + blind area).
 */
fun exportPlanPng(
    context: Context, project: Project, cameras: List<PlanCamera>,
    coverage: CoverageResult?, planBitmap: ImageBitmap?
): java.io.File? {
    return runCatching {
        val raw = renderPlanBitmap(project, cameras, coverage, planBitmap)
        // Any language setting other than "en" produces the Arabic, right-aligned footer.
        val out = withSummary(context, raw, cameras, coverage, AppSettings(context).language)
        val dir = java.io.File(context.cacheDir, "shared").apply { mkdirs() }
        // The name depends only on the project id, so exporting again overwrites the previous
        // file.
        val file = java.io.File(dir, "plan_${project.id}.png")
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream even
        // if compress fails.
        java.io.FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file
    }.getOrNull()
}

/**
 * Produces a PDF page holding the rendered plan with a summary footer, using
 * android.graphics.pdf.PdfDocument.
 */
fun exportPlanPdf(
    context: Context, project: Project, cameras: List<PlanCamera>,
    coverage: CoverageResult?, planBitmap: ImageBitmap?
): java.io.File? {
    return runCatching {
        val raw = renderPlanBitmap(project, cameras, coverage, planBitmap)
        val bmp = withSummary(context, raw, cameras, coverage, AppSettings(context).language)
        val doc = android.graphics.pdf.PdfDocument()
        val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(
            bmp.width, bmp.height, 1).create()
        val page = doc.startPage(pageInfo)
        page.canvas.drawBitmap(bmp, 0f, 0f, null)
        doc.finishPage(page)
        val dir = java.io.File(context.cacheDir, "shared").apply { mkdirs() }
        val file = java.io.File(dir, "plan_${project.id}.pdf")
        // finally closes the document also when the file cannot be opened or written.
        try { java.io.FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        file
    }.getOrNull()
}

/** Shares any exported file via the system share sheet. */
fun shareFile(context: Context, file: java.io.File, mime: String) {
    // getUriForFile throws unless a FileProvider with this authority is set up to cover the cache
    // "shared" folder.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag, the receiving app could not read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(
        Intent.createChooser(intent, "مشاركة المخطط"))
}
