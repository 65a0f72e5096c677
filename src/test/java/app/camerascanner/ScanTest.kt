package app.camerascanner

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import app.camerascanner.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Scan, self-test and Wi-Fi info from the Scanner screen, with the Wi-Fi on 127.0.0.10/24 and stand-in cameras on loopback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScanTest {
    init { TestNet.offline(); TestNet.loopbackWifi() }
    private val cams = mutableListOf<Process>()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = cams.forEach { it.destroy() }

    /** Both stand-ins are found with their open ports, RTSP confirmed and a camera type. */
    @Test fun scanFindsTwoCameras() {
        cams += TestNet.camera("127.0.0.21", "Front Door", "--ports", "8000")
        cams += TestNet.camera("127.0.0.22", "Garage")
        rule.scan()
        rule.onNodeWithText("View scan results").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Found \u20662\u2069 devices", substring = true).assertExists()
        rule.onNodeWithText("Cameras  \u20662\u2069").assertExists()
        rule.onNode(hasText("127.0.0.21", true) and hasText("كاميرا / NVR هيكفيجن") and hasText("\u20668000\u2069") and hasText("RTSP working")).assertExists()
        rule.onNode(hasText("127.0.0.22", true) and hasText("كاميرا (RTSP)") and hasText("\u2066554\u2069") and hasText("RTSP working")).assertExists()
    }

    /** Stop ends a running scan; with nothing listening the diagnostics explain the empty result. */
    @Test fun stopAndEmptyDiagnostics() {
        rule.onNodeWithText("Scan network").performClick()
        rule.onNodeWithText("Stop").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Scan network").assertIsEnabled()
        assert(!rule.has("Stop"))
        rule.scan()
        rule.onNodeWithText("No devices found").assertExists()
        rule.onNodeWithText("Diagnostics").assertExists()
        rule.onNodeWithText("Router \u2066127.0.0.1\u2069", substring = true).assertExists()
    }

    /** The self-test lists its checks and the loopback check passes. */
    @Test fun selfTest() {
        rule.onNodeWithText("Self test").performClick()
        rule.waitUntil(20_000) { rule.has("Self test results") }
        rule.onNodeWithText("السوكتات شغالة ✓").assertExists()
        rule.onNodeWithText("IP التليفون — \u2066127.0.0.10\u2069").assertExists()
        rule.onNodeWithText("الـ Gateway — \u2066127.0.0.1\u2069").assertExists()
    }

    /** The Wi-Fi card shows the IP and gateway and picks up a new address on refresh. */
    @Test fun wifiCardRefreshes() {
        rule.onNodeWithText("\u2066127.0.0.10/24\u2069", substring = true).assertExists()
        rule.onNodeWithText("Gateway: \u2066127.0.0.1\u2069", substring = true).assertExists()
        val wm = TestNet.ctx.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        @Suppress("DEPRECATION")
        org.robolectric.Shadows.shadowOf(wm).setDhcpInfo(android.net.DhcpInfo().apply { ipAddress = 127 or (11 shl 24); netmask = wm.dhcpInfo.netmask })
        rule.onNodeWithText("Refresh network info").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("\u2066127.0.0.11/24\u2069", substring = true).assertExists()
    }
}
