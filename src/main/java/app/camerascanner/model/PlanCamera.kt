package app.camerascanner.model

import java.util.UUID

/**
 * كاميرا موضوعة على المخطط.
 * x, y  : إحداثيات الكاميرا على المخطط.
 * directionDeg : زاوية الاتجاه بالدرجات.
 * lensMm   : البعد البؤري بالمليمتر.
 * heightM  : ارتفاع التثبيت بالأمتار.
 */
data class PlanCamera(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val x: Float,
    val y: Float,
    val directionDeg: Float = 0f,
    val lensMm: Float = 4f,
    val heightM: Float = 3f,
    val tiltDeg: Float = 30f,
    val linkedDeviceIp: String? = null,
)
