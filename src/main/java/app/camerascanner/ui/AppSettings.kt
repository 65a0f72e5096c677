/*
 * Stores theme and language choices in private SharedPreferences, with asynchronous apply()
 * writes; the theme defaults to light and the language to "ar".
 */
package app.camerascanner.ui

import android.content.Context

class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("camera_scanner_settings", Context.MODE_PRIVATE)
    var isDarkTheme: Boolean
        get() = prefs.getBoolean("dark_theme", false)
        set(value) = prefs.edit().putBoolean("dark_theme", value).apply()
    var language: String
        get() = prefs.getString("language", "ar") ?: "ar"
        set(value) = prefs.edit().putString("language", value).apply()
}
