/*
 * Reports this install to the update gate's service once: a JSON POST of the app's key and its
 * installed version code to the gate's address (the same one UpdateGatePolicy reads its policy
 * from). Only a 2xx answer is remembered in preferences, so a failed report is tried again on the
 * next start; nothing here throws.
 */
package app.camerascanner.ui

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object InstallCounter {
    fun maybeReport(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("install_counter", Context.MODE_PRIVATE)
        if (prefs.getBoolean("reported", false)) return
        runCatching {
            val conn = URL(System.getProperty("gate.url", UpdateGatePolicy.ENDPOINT)).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("event", "install").put("app", UpdateGatePolicy.APP_KEY)
                    .put("version", UpdateGatePolicy.installedCode(context))
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                if (conn.responseCode in 200..299) prefs.edit().putBoolean("reported", true).apply()
            } finally {
                conn.disconnect()
            }
        }
    }
}
