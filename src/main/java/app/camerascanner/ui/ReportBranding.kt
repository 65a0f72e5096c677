/*
 * Holds report credit text and phone constants, with a switch to turn the credit on or off.
 */
package app.camerascanner.ui

/**
 * Developer credit for reports; can be turned off via [enabled].
 */
object ReportBranding {
    var enabled = true

    const val NAME_AR = "كريم نصار"
    const val NAME_EN = "Karim Nassar"
    const val PHONE   = "+00 000 000 0000"
}
