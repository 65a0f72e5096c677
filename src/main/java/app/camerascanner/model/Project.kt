package app.camerascanner.model

import java.util.UUID

/** مشروع مخطط كاميرات */
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val planWidthM: Float = 20f,
    val planHeightM: Float = 15f,
    val cameras: List<PlanCamera> = emptyList(),
    /** مسار صورة الخريطة */
    val planImagePath: String? = null,
    /** نسبة التحويل: بكسل على الخريطة لكل متر */
    val pixelsPerMeter: Float? = null,
)
