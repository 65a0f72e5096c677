/*
 * Keeps one string per device in a private preferences file and turns it into the label the UI
 * shows and the rank it sorts by. The stored value is either a preset token or a TXT:-prefixed
 * name. displayLabel and displayPriority both branch on that value and fall back to label and
 * priority of the detected type when no tag is stored. Every accessor goes through keyFor, so once
 * a device reports a MAC, a tag saved under its IP is no longer read.
 */
package app.camerascanner.ui

import android.content.Context
import app.camerascanner.model.Device
import app.camerascanner.model.label
import app.camerascanner.model.priority

/**
 * User tags for devices, stored in SharedPreferences keyed by MAC (or by IP when the
 * MAC is unknown). Two tag kinds:
 *  - type override: one of the token constants below (drives priority and label).
 *  - custom name:   stored with a "TXT:" prefix to keep it separate from type tokens.
 */
object DeviceTags {
    const val ROUTER = "ROUTER"
    const val CAMERA = "CAMERA"
    const val NVR = "NVR"
    const val DVR = "DVR"
    const val AP = "AP"
    const val PC = "PC"
    const val PRINTER = "PRINTER"
    const val MOBILE = "MOBILE"

    /** No preset tag: blank, so setTag with it clears the stored value and no chip matches it. */
    const val TAG_NONE = ""

    /** Preset labels offered in the tag picker. */
    val presets: List<String> = listOf(ROUTER, CAMERA, NVR, DVR, AP, PC, PRINTER, MOBILE)

    private const val PREFS = "camera_scanner_device_tags"
    private const val KEY_PREFIX = "label_"
    private const val FREE_PREFIX = "TXT:"

    private fun keyFor(d: Device): String {
        val mac = d.mac
        // The MAC is uppercased and stripped of ':' and '-', so "aa:bb:cc:dd:ee:ff" and
        // "AA-BB-CC-DD-EE-FF" both map to label_AABBCCDDEEFF.
        return if (!mac.isNullOrBlank()) "$KEY_PREFIX${mac.uppercase().replace(":", "").replace("-", "")}"
        else "${KEY_PREFIX}ip_${d.ip}"
    }

    /** Raw stored value: a preset token or a "TXT:"-prefixed free name. */
    fun getRaw(context: Context, d: Device): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(keyFor(d), null)?.takeIf { it.isNotBlank() }

    /** Write raw; null/blank clears. */
    fun setRaw(context: Context, d: Device, raw: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // A blank value removes the key, so getRaw then returns null rather than an empty
            // string.
            if (raw.isNullOrBlank()) remove(keyFor(d)) else putString(keyFor(d), raw)
        }.apply()
    }

    /** Store a preset tag token; TAG_NONE (or blank) clears the stored value. */
    fun setTag(context: Context, d: Device, tag: String?) = setRaw(context, d, tag)

    /** The free-typed custom name, or "" if none. */
    fun customName(context: Context, d: Device): String =
        getRaw(context, d)?.takeIf { it.startsWith(FREE_PREFIX) }?.removePrefix(FREE_PREFIX).orEmpty()

    /** Save a custom name (blank clears). Stored with the TXT: prefix. */
    fun setCustomName(context: Context, d: Device, name: String?) {
        // Trimming means "  " clears the tag and " Gate " is stored as "TXT:Gate".
        val n = name?.trim().orEmpty()
        setRaw(context, d, if (n.isEmpty()) null else FREE_PREFIX + n)
    }

    fun presetLabel(token: String, lang: String): String {
        // Any lang other than "en" gets the non-English strings; NVR and DVR read the same in
        // both, and unknown tokens are returned unchanged.
        val en = lang == "en"
        return when (token) {
            ROUTER -> if (en) "Router" else "\u0631\u0627\u0648\u062a\u0631"
            CAMERA -> if (en) "Camera" else "\u0643\u0627\u0645\u064a\u0631\u0627"
            NVR -> "NVR"
            DVR -> "DVR"
            AP -> if (en) "Access point" else "\u0623\u0643\u0633\u0633 \u0628\u0648\u064a\u0646\u062a"
            PC -> if (en) "Computer" else "\u0643\u0645\u0628\u064a\u0648\u062a\u0631"
            PRINTER -> if (en) "Printer" else "\u0637\u0627\u0628\u0639\u0629"
            MOBILE -> if (en) "Phone" else "\u0645\u0648\u0628\u0627\u064a\u0644"
            else -> token
        }
    }

    /** What to SHOW for this device: custom name > preset tag > auto-detected type label. */
    fun displayLabel(context: Context, d: Device, lang: String): String {
        val raw = getRaw(context, d) ?: return label(d.type)
        // A value without the prefix is treated as a preset token, so a stored "CAMERA" goes
        // through presetLabel("CAMERA", lang).
        return if (raw.startsWith(FREE_PREFIX)) raw.removePrefix(FREE_PREFIX) else presetLabel(raw, lang)
    }

    /** Effective sort priority: a preset tag overrides; a custom free name (or no tag) uses auto. */
    fun displayPriority(context: Context, d: Device): Int = when (getRaw(context, d)) {
        // Preset tokens get fixed ranks from 0 (NVR) to 7 (MOBILE); a TXT: name matches no branch
        // and so falls to the type's priority.
        ROUTER -> 3
        DVR -> 1
        NVR -> 0
        CAMERA -> 2
        AP -> 4
        PC -> 5
        PRINTER -> 6
        MOBILE -> 7
        else -> priority(d.type)
    }
}
