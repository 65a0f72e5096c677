package app.camerascanner

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/** Test helpers: keep the app on this machine (Wi-Fi 127.0.0.10/24, gateway 127.0.0.1, gate on a closed port). */
object TestNet {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Points the update gate at a closed local port and sets the app's language; call before the activity starts. */
    fun offline(lang: String = "en") {
        // AndroidViewModelFactory keeps the first test's Application in a static; drop it so view models get this one.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        coldStore()
        System.setProperty("gate.url", "http://127.0.0.1:9/gate")
        ctx.getSharedPreferences("camera_scanner_settings", Context.MODE_PRIVATE).edit().putString("language", lang).commit()
    }

    /** Empties PlanStore's memory (an object that outlives each test's app), so it loads this app's file again. */
    fun coldStore() = app.camerascanner.planner.PlanStore::class.java.run {
        getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        getDeclaredField("projects").apply { isAccessible = true }.set(null, mutableListOf<app.camerascanner.model.Project>())
    }

    /** Grants location and sets the Wi-Fi address, mask and gateway that getWifiInfo reads (DhcpInfo's little-endian ints). */
    fun loopbackWifi() {
        shadowOf(ctx as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        fun le(a: Int, b: Int, c: Int, d: Int) = a or (b shl 8) or (c shl 16) or (d shl 24)
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply {
            ipAddress = le(127, 0, 0, 10); netmask = le(255, 255, 255, 0); gateway = le(127, 0, 0, 1)
        })
    }

    /** Starts stubs/camera/camera.py on [ip] and waits until its HTTP port answers. */
    fun camera(ip: String, name: String, vararg extra: String): Process {
        val p = ProcessBuilder(listOf("python3", "stubs/camera/camera.py", ip, "--name", name) + extra)
            .redirectErrorStream(true).redirectOutput(File("target/camera-$ip.log")).start()
        val port = extra.indexOf("--http").takeIf { it >= 0 }?.let { extra[it + 1].toInt() } ?: 80
        repeat(100) {
            if (runCatching { Socket().use { it.connect(InetSocketAddress(ip, port), 200) } }.isSuccess) return p
            Thread.sleep(100)
        }
        error("stand-in camera on $ip did not start")
    }
}

/** True when some node's text contains [text]. */
fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Presses "Scan network", sees the progress over the /24 and waits until the scan has ended. */
fun ComposeTestRule.scan() {
    onNodeWithText("Scan network").performClick()
    waitUntil(10_000) { has("of \u2066254\u2069") }
    waitUntil(60_000) { has("View scan results") || has("No devices found") }
}
